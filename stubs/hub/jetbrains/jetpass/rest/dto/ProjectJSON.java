// Stand-in for Hub's client library: a project as JSON.
package jetbrains.jetpass.rest.dto;

import java.util.List;
import jetbrains.jetpass.api.security.Project;

public class ProjectJSON extends IdJSON implements Project {
  private String key, name, description, iconUrl, icon;
  private Boolean archived, global, defaultIcon;
  private UserJSON owner;
  private ProjectTeamJSON team;
  private List<ResourceJSON> resources;

  public String getKey() { return key; }
  public void setKey(String v) { key = v; }
  public String getName() { return name; }
  public void setName(String v) { name = v; }
  public String getDescription() { return description; }
  public void setDescription(String v) { description = v; }
  public Boolean isArchived() { return archived; }
  public Boolean getArchived() { return archived; }
  public void setArchived(Boolean v) { archived = v; }
  public Boolean isGlobal() { return global; }
  public Boolean getDefaultIcon() { return defaultIcon; }
  public void setDefaultIcon(Boolean v) { defaultIcon = v; }
  public String getIconUrl() { return iconUrl; }
  public void setIconUrl(String v) { iconUrl = v; }
  public String getIcon() { return icon; }
  public void setIcon(String v) { icon = v; }
  public UserJSON getOwner() { return owner; }
  public void setOwner(UserJSON v) { owner = v; }
  public ProjectTeamJSON getTeam() { return team; }
  public void setTeam(ProjectTeamJSON v) { team = v; }
  public List<ResourceJSON> getResources() { return resources == null ? List.of() : resources; }
}
