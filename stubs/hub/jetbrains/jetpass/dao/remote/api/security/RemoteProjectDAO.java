// Stand-in for Hub's client library: access to Hub's projects.
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.dao.api.MutableDAO;

public interface RemoteProjectDAO extends MutableDAO<Project> {
  Iterable<Project> getAllItems(boolean includeArchived);
  Project getGlobal();
  void addResource(String projectId, String resourceId);
}
