// Stand-in for Hub's client library: a plain role-in-project object.
package jetbrains.jetpass.pojo.api.security;

import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.rest.dto.ProjectRoleJSON;

public class ProjectRoleImpl extends ProjectRoleJSON {
  public ProjectRoleImpl(Project project, Role role) { super(project, role); }
}
