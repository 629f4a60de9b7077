// Stand-in for Hub's client library: REST client for resources.
package jetbrains.jetpass.client.accounts;

import java.util.List;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.rest.dto.ResourceJSON;

public class ResourceClient {
  private final RestClient rest;

  public ResourceClient(RestClient rest) { this.rest = rest; }

  public static BaseFilter.Any filter() { return new BaseFilter.Any(); }

  public Page getResourcePage(BaseFilter<?> filter, Partial<?> partial) { return rest.page("resources", filter, partial, Page.class); }
  public ResourceJSON createResource(ResourceJSON resource, Partial<?> partial) { return rest.post("resources", resource, partial, ResourceJSON.class); }
  public void deleteResource(String id) { rest.delete("resources/" + id); }

  public ResourceJSON getResourceByName(String name, Partial<?> partial) {
    List<ResourceJSON> found = getResourcePage(filter().query("name: {" + name + "}"), partial).getItems();
    return found.isEmpty() ? null : found.get(0);
  }

  public static class Page extends jetbrains.jetpass.client.Page<ResourceJSON> {
    public List<ResourceJSON> getResources() { return getItems(); }
  }
}
