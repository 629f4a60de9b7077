// Stand-in for Hub's client library: a project team as JSON.
package jetbrains.jetpass.rest.dto;

import java.util.List;
import jetbrains.jetpass.api.authority.ProjectTeam;

public class ProjectTeamJSON extends IdJSON implements ProjectTeam {
  private String name;
  private ProjectJSON project;
  private List<UserJSON> users;

  public String getName() { return name; }
  public ProjectJSON getProject() { return project; }
  public List<UserJSON> getUsers() { return users == null ? List.of() : users; }
}
