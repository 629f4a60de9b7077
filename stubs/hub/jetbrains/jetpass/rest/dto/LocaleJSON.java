// Stand-in for Hub's client library: a locale as JSON.
package jetbrains.jetpass.rest.dto;

public class LocaleJSON {
  private String name, language, region;

  public String getName() { return name; }
  public void setName(String v) { name = v; }
  public String getLanguage() { return language; }
  public void setLanguage(String v) { language = v; }
  public String getRegion() { return region; }
  public void setRegion(String v) { region = v; }
}
