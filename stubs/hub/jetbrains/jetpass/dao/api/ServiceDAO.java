// Stand-in for Hub's client library: read access to the services registered in Hub.
package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.Service;

public interface ServiceDAO {
  Iterable<Service> getAllItems();
}
