// Stand-in for Hub's client library: a role as JSON.
package jetbrains.jetpass.rest.dto;

import java.util.List;
import jetbrains.jetpass.api.security.Role;

public class RoleJSON extends IdJSON implements Role {
  private String key, name, description;
  private List<PermissionJSON> permissions;

  public String getKey() { return key; }
  public void setKey(String v) { key = v; }
  public String getName() { return name; }
  public void setName(String v) { name = v; }
  public String getDescription() { return description; }
  public void setDescription(String v) { description = v; }
  public List<PermissionJSON> getPermissions() { return permissions; }
  public void setPermissions(List<PermissionJSON> v) { permissions = v; }
}
