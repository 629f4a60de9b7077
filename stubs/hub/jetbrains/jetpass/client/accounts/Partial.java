// Stand-in for Hub's client library: the fields a request asks the server to return.
package jetbrains.jetpass.client.accounts;

import java.util.Arrays;
import java.util.stream.Collectors;
import jetbrains.jetpass.client.FieldPartial;

public abstract class Partial<T> {
  private final Field<T>[] fields;

  @SafeVarargs
  protected Partial(Field<T>... fields) { this.fields = fields; }

  @Override public String toString() { return join(fields); }

  private static String join(Field<?>[] fields) { return Arrays.stream(fields).map(Object::toString).collect(Collectors.joining(",")); }

  public static final class Field<T> {
    private final String name;
    private final Field<?>[] sub;

    Field(String name, Field<?>... sub) { this.name = name; this.sub = sub; }

    @Override public String toString() { return sub.length == 0 ? name : name + "(" + join(sub) + ")"; }
  }

  @SafeVarargs public static FieldPartial<User> user(Field<User>... f) { return new FieldPartial<>(f); }
  @SafeVarargs public static FieldPartial<UserGroup> userGroup(Field<UserGroup>... f) { return new FieldPartial<>(f); }
  @SafeVarargs public static FieldPartial<ProjectTeam> projectTeam(Field<ProjectTeam>... f) { return new FieldPartial<>(f); }
  @SafeVarargs public static FieldPartial<Project> project(Field<Project>... f) { return new FieldPartial<>(f); }
  @SafeVarargs public static FieldPartial<Role> role(Field<Role>... f) { return new FieldPartial<>(f); }
  @SafeVarargs public static FieldPartial<Permission> permission(Field<Permission>... f) { return new FieldPartial<>(f); }
  @SafeVarargs public static FieldPartial<Resource> resource(Field<Resource>... f) { return new FieldPartial<>(f); }
  @SafeVarargs public static FieldPartial<Service> service(Field<Service>... f) { return new FieldPartial<>(f); }

  public static final class User {
    public static final Field<User> ID = new Field<>("id"), LOGIN = new Field<>("login"), NAME = new Field<>("name"), BANNED = new Field<>("banned"),
        GUEST = new Field<>("guest"), ALIAS_IDS = new Field<>("aliases(id)"), CREATION_TIME = new Field<>("creationTime");
    public static Field<User> PROFILE() { return new Field<>("profile"); }
    @SafeVarargs public static Field<User> GROUPS(Field<UserGroup>... f) { return new Field<>("groups", f); }
    @SafeVarargs public static Field<User> TRANSITIVE_TEAMS(Field<ProjectTeam>... f) { return new Field<>("transitiveTeams", f); }
    @SafeVarargs public static Field<User> DETAILS(Field<Details>... f) { return new Field<>("details", f); }
    @SafeVarargs public static Field<User> ALIASES(Field<Alias>... f) { return new Field<>("aliases", f); }
    @SafeVarargs public static Field<User> FAVORITE_PROJECTS(Field<Project>... f) { return new Field<>("favoriteProjects", f); }
  }

  public static final class UserGroup {
    public static final Field<UserGroup> ID = new Field<>("id"), ALIAS_IDS = new Field<>("aliases(id)"), NAME = new Field<>("name"),
        DESCRIPTION = new Field<>("description"), ICON_URL = new Field<>("iconUrl"), AUTO_JOIN = new Field<>("autoJoin");
    @SafeVarargs public static Field<UserGroup> ALIASES(Field<Alias>... f) { return new Field<>("aliases", f); }
  }

  public static final class ProjectTeam {
    public static final Field<ProjectTeam> ID = new Field<>("id"), NAME = new Field<>("name");
    @SafeVarargs public static Field<ProjectTeam> PROJECT(Field<Project>... f) { return new Field<>("project", f); }
    @SafeVarargs public static Field<ProjectTeam> ALIASES(Field<Alias>... f) { return new Field<>("aliases", f); }
  }

  public static final class Project {
    public static final Field<Project> ID = new Field<>("id"), ICON = new Field<>("icon");
    @SafeVarargs public static Field<Project> TEAM(Field<ProjectTeam>... f) { return new Field<>("team", f); }
  }

  public static final class Role {
    public static final Field<Role> ID = new Field<>("id"), NAME = new Field<>("name"), DESCRIPTION = new Field<>("description"), ALIAS_IDS = new Field<>("aliases(id)");
    @SafeVarargs public static Field<Role> PERMISSIONS(Field<Permission>... f) { return new Field<>("permissions", f); }
  }

  public static final class Permission {
    public static final Field<Permission> ID = new Field<>("id");
  }

  public static final class Resource {
    public static final Field<Resource> ID = new Field<>("id"), KEY = new Field<>("key"), ALIAS_IDS = new Field<>("aliases(id)");
  }

  public static final class Service {
    public static final Field<Service> ID = new Field<>("id"), SECRET = new Field<>("secret"), REDIRECT_URIS = new Field<>("redirectUris"),
        HOME_URL = new Field<>("homeUrl"), TRUSTED = new Field<>("trusted");
  }

  public static final class KeyStore {
    public static final Field<KeyStore> NAME = new Field<>("name");
    @SafeVarargs public static Field<KeyStore> DATA(Field<KeyStoreData>... f) { return new Field<>("data", f); }
  }

  public static final class KeyStoreData {
    public static final Field<KeyStoreData> BYTES = new Field<>("bytes"), PASSWORD = new Field<>("password");
  }

  public static final class Certificate {
    public static final Field<Certificate> ID = new Field<>("id"), DATA = new Field<>("data"), NAME = new Field<>("name"), DISABLED = new Field<>("disabled");
  }

  public static final class Alias {
    public static final Field<Alias> ID = new Field<>("id"), ACTION = new Field<>("action");
  }

  public static final class Details {
    public static final Field<Details> ID = new Field<>("id");
  }
}
