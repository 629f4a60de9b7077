// Stand-in for Hub's client library: REST client for users.
package jetbrains.jetpass.client.accounts;

import java.util.List;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.ProjectJSON;
import jetbrains.jetpass.rest.dto.UserJSON;

public class UserClient {
  private final RestClient rest;

  public UserClient(RestClient rest) { this.rest = rest; }

  public static BaseFilter.Any filter() { return new BaseFilter.Any(); }

  public Page getUserPage(BaseFilter<?> filter, Partial<?> partial) { return rest.page("users", filter, partial, Page.class); }
  public UserJSON getUser(String id, Partial<?> partial) { return rest.find("users/" + id, UserJSON.class, partial); }
  public UserJSON createUser(UserJSON user, Partial<?> partial) { return rest.post("users", user, partial, UserJSON.class); }
  public void updateUser(String id, UserJSON user) { rest.update("users/" + id, user); }
  public FavoriteProjectsClient getFavoriteprojectsClient(String userId) { return new FavoriteProjectsClient("users/" + userId + "/favoriteprojects"); }
  public UserDetailsClient getUserdetailsClient(String userId) { return new UserDetailsClient("users/" + userId + "/userdetails"); }

  public static class Page extends jetbrains.jetpass.client.Page<UserJSON> {
    public List<UserJSON> getUsers() { return getItems(); }
  }

  public class FavoriteProjectsClient {
    private final String path;

    FavoriteProjectsClient(String path) { this.path = path; }

    public void addFavoriteProject(ProjectJSON project, Partial<?> partial) { rest.post(path, project, partial, null); }
    public void removeFavoriteProject(String projectId) { rest.delete(path + "/" + projectId); }
  }

  public class UserDetailsClient {
    private final String path;

    UserDetailsClient(String path) { this.path = path; }

    public DetailsPage getUserDetailPage(BaseFilter<?> filter, Partial<?> partial) { return rest.page(path, filter, partial, DetailsPage.class); }
  }

  public static class DetailsPage extends jetbrains.jetpass.client.Page<DetailsJSON> {}
}
