// Stand-in for Hub's client library: access to Hub's services.
package jetbrains.jetpass.dao.remote.api;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.ServiceDAO;

public interface RemoteServiceDAO extends ServiceDAO, MutableDAO<Service> {
  Iterable<Service> getAllItems();
}
