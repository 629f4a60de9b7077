// Stand-in for Hub's client library: a user as JSON.
package jetbrains.jetpass.rest.dto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import jetbrains.jetpass.api.authority.User;

public class UserJSON extends IdJSON implements User {
  private String login, name;
  private Boolean banned, guest;
  private ProfileJSON profile;
  private List<ProjectRoleJSON> projectRoles;
  private List<UserGroupJSON> groups;
  private List<ProjectTeamJSON> transitiveTeams;
  private List<ProjectJSON> favoriteProjects;
  private List<DetailsJSON> details;
  private List<VcsUserNameJSON> vcsUserNames;
  private Calendar creationTime;

  public String getLogin() { return login; }
  public void setLogin(String v) { login = v; }
  public String getName() { return name; }
  public void setName(String v) { name = v; }
  public Boolean isBanned() { return banned; }
  public Boolean getBanned() { return banned; }
  public void setBanned(Boolean v) { banned = v; }
  public Boolean isGuest() { return guest; }
  public ProfileJSON getProfile() { return profile; }
  public void setProfile(ProfileJSON v) { profile = v; }
  public List<ProjectRoleJSON> getProjectRoles() { return projectRoles; }
  public void setProjectRoles(List<ProjectRoleJSON> v) { projectRoles = v; }
  public List<UserGroupJSON> getGroups() { return groups; }
  public void setGroups(List<UserGroupJSON> v) { groups = v; }
  public List<ProjectTeamJSON> getTransitiveTeams() { return transitiveTeams; }
  public List<ProjectJSON> getFavoriteProjects() { return favoriteProjects; }
  public Iterable<? extends DetailsJSON> getDetails() { return details; }
  public void setDetails(Iterable<? extends DetailsJSON> v) { details = v == null ? null : new ArrayList<>(); if (v != null) v.forEach(details::add); }
  public List<VcsUserNameJSON> getVcsUserNames() { return vcsUserNames == null ? List.of() : vcsUserNames; }
  public void setVcsUserNames(List<VcsUserNameJSON> v) { vcsUserNames = v; }
  public Calendar getCreationTime() { return creationTime; }
}
