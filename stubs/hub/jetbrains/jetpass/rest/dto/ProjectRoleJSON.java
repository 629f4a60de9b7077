// Stand-in for Hub's client library: a role in a project, as JSON.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.Role;

public class ProjectRoleJSON implements ProjectRole {
  private ProjectJSON project;
  private RoleJSON role;

  public ProjectRoleJSON() {}

  public ProjectRoleJSON(ProjectRole source) { this(source.getProject(), source.getRole()); }

  protected ProjectRoleJSON(Project project, Role role) {
    this.project = IdJSON.ref(new ProjectJSON(), project == null ? null : project.getId());
    this.role = IdJSON.ref(new RoleJSON(), role == null ? null : role.getId());
  }

  public ProjectJSON getProject() { return project; }
  public RoleJSON getRole() { return role; }
}
