// Stand-in for Hub's client library: a role granted in a project.
package jetbrains.jetpass.api.security;

public interface ProjectRole {
  Project getProject();
  Role getRole();
}
