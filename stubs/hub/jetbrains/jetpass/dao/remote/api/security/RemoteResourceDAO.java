// Stand-in for Hub's client library: access to Hub's resources.
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.dao.api.MutableDAO;

public interface RemoteResourceDAO extends MutableDAO<Resource> {}
