// Stand-in for Hub's client library: access to Hub's auth modules.
package jetbrains.jetpass.dao.remote.api.authority;

import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;

public interface RemoteAuthModuleDAO extends MutableDAO<AuthmoduleJSON> {}
