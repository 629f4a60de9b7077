// Stand-in for Hub's client library: a user group as JSON.
package jetbrains.jetpass.rest.dto;

import java.util.List;
import jetbrains.jetpass.api.authority.UserGroup;

public class UserGroupJSON extends IdJSON implements UserGroup {
  private String name, description, iconUrl;
  private Boolean autoJoin;
  private List<ProjectRoleJSON> projectRoles;
  private ProjectJSON project;
  private List<UserJSON> users;

  public UserGroupJSON() {}

  public UserGroupJSON(UserGroup source) {
    setId(source.getId());
    name = source.getName();
    description = source.getDescription();
    iconUrl = source.getIconUrl();
  }

  public String getName() { return name; }
  public void setName(String v) { name = v; }
  public String getDescription() { return description; }
  public void setDescription(String v) { description = v; }
  public String getIconUrl() { return iconUrl; }
  public void setIconUrl(String v) { iconUrl = v; }
  public Boolean getAutoJoin() { return autoJoin; }
  public void setAutoJoin(Boolean v) { autoJoin = v; }
  public List<ProjectRoleJSON> getProjectRoles() { return projectRoles; }
  public void setProjectRoles(List<ProjectRoleJSON> v) { projectRoles = v; }
  public ProjectJSON getProject() { return project; }
  public void setProject(ProjectJSON v) { project = v; }
  public List<UserJSON> getUsers() { return users; }
  public void setUsers(List<UserJSON> v) { users = v; }
}
