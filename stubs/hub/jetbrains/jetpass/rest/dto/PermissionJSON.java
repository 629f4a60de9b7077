// Stand-in for Hub's client library: a permission as JSON.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.security.Permission;

public class PermissionJSON extends IdJSON implements Permission {
  private String key, name, description, operation, entityType;
  private Boolean global;

  public PermissionJSON() {}

  public PermissionJSON(Permission source) {
    setId(source.getId());
    if (source instanceof PermissionJSON) key = ((PermissionJSON) source).key;
  }

  public String getKey() { return key; }
  public void setKey(String v) { key = v; }
  public String getName() { return name; }
  public void setName(String v) { name = v; }
  public String getDescription() { return description; }
  public void setDescription(String v) { description = v; }
  public String getOperation() { return operation; }
  public void setOperation(String v) { operation = v; }
  public String getEntityType() { return entityType; }
  public void setEntityType(String v) { entityType = v; }
  public Boolean getGlobal() { return global; }
  public void setGlobal(Boolean v) { global = v; }
}
