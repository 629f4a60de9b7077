// Stand-in for Hub's client library: REST client for Hub's settings.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.api.settings.Settings;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.RestClient;

public class SettingClient {
  private final RestClient rest;

  public SettingClient(RestClient rest) { this.rest = rest; }

  public static BaseFilter.Any filter() { return new BaseFilter.Any(); }

  public Page getSettingPage(BaseFilter<?> filter, Partial<?> partial) { return rest.page("settings", filter, partial, Page.class); }
  public void updateSetting(String id, Settings settings) { rest.update("settings/" + id, settings); }

  public static class Page extends jetbrains.jetpass.client.Page<Settings> {}
}
