// Stand-in for Hub's client library: access to users' auth module details.
package jetbrains.jetpass.dao.remote.api.authority;

import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.rest.dto.DetailsJSON;

public interface RemoteUserDetailsDAO extends MutableDAO<DetailsJSON> {}
