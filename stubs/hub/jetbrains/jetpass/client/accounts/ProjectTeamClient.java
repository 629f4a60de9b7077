// Stand-in for Hub's client library: REST client for project teams.
package jetbrains.jetpass.client.accounts;

import java.util.List;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.rest.dto.ProjectTeamJSON;

public class ProjectTeamClient {
  private final RestClient rest;

  public ProjectTeamClient(RestClient rest) { this.rest = rest; }

  public static BaseFilter.Any filter() { return new BaseFilter.Any(); }

  public Page getProjectTeamPage(BaseFilter<?> filter, Partial<?> partial) { return rest.page("projectteams", filter, partial, Page.class); }
  public ProjectTeamJSON getProjectTeam(String id, Partial<?> partial) { return rest.find("projectteams/" + id, ProjectTeamJSON.class, partial); }
  public UserGroupClient.UsersClient getUsersClient(String teamId) { return new UserGroupClient.UsersClient(rest, "projectteams/" + teamId + "/users"); }

  public static class Page extends jetbrains.jetpass.client.Page<ProjectTeamJSON> {
    public List<ProjectTeamJSON> getProjectteams() { return getItems(); }
  }
}
