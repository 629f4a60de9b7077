// Stand-in for Hub's client library: REST client for projects.
package jetbrains.jetpass.client.accounts;

import java.util.List;
import javax.ws.rs.ClientErrorException;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.dao.api.NotUniqueFieldException;
import jetbrains.jetpass.rest.dto.ProjectJSON;

public class ProjectClient {
  private final RestClient rest;

  public ProjectClient(RestClient rest) { this.rest = rest; }

  public static BaseFilter.Any filter() { return new BaseFilter.Any(); }

  public Page getProjectPage(BaseFilter<?> filter, Partial<?> partial) { return rest.page("projects", filter, partial, Page.class); }
  public ProjectJSON getProject(String id, Partial<?> partial) { return rest.find("projects/" + id, ProjectJSON.class, partial); }
  public void updateProject(String id, ProjectJSON project) { rest.update("projects/" + id, project); }
  public void deleteProject(String id, Partial<?> partial) { rest.delete("projects/" + id); }

  /** A project whose key or name is taken throws NotUniqueFieldException. */
  public ProjectJSON createProject(ProjectJSON project, Partial<?> partial) {
    try {
      return rest.post("projects", project, partial, ProjectJSON.class);
    } catch (ClientErrorException e) {
      if (e.getResponse().getStatus() == 409) throw new NotUniqueFieldException(e.getResponse().readEntity(String.class));
      throw e;
    }
  }

  public static class Page extends jetbrains.jetpass.client.Page<ProjectJSON> {
    public List<ProjectJSON> getProjects() { return getItems(); }
  }
}
