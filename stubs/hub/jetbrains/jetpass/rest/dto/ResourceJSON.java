// Stand-in for Hub's client library: a resource as JSON.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.security.Resource;

public class ResourceJSON extends IdJSON implements Resource {
  private String key, name, type, homeUrl;
  private ServiceJSON service;
  private ProjectJSON project;

  public String getKey() { return key; }
  public void setKey(String v) { key = v; }
  public String getName() { return name; }
  public void setName(String v) { name = v; }
  public String getType() { return type; }
  public void setType(String v) { type = v; }
  public String getHomeUrl() { return homeUrl; }
  public void setHomeUrl(String v) { homeUrl = v; }
  public ServiceJSON getService() { return service; }
  public void setService(ServiceJSON v) { service = v; }
  public ProjectJSON getProject() { return project; }
}
