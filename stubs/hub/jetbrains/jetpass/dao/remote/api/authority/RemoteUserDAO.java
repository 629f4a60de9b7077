// Stand-in for Hub's client library: access to Hub's users.
package jetbrains.jetpass.dao.remote.api.authority;

import java.util.List;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.dao.api.MutableDAO;

public interface RemoteUserDAO extends MutableDAO<User> {
  User getGuest();
  /** Merges the users into the last one listed, which takes the given login, name, email and Jabber account. */
  User merge(List<? extends User> users, String login, String name, String email, String jabber, boolean flag);
}
