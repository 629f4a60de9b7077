// Stand-in for the host's authentication manager contract.
package jetbrains.charisma.authentication;

import jetbrains.exodus.entitystore.Entity;

public interface IAuthenticationManager {
    Entity authorize(LoginContext context);
    LoginUrlBuilder getLogin();
    LogoutUrlBuilder getLogout();

    interface LoginUrlBuilder {
        LoginUrlBuilder renew();
        LoginUrlBuilder returnTo(String url);
        String url();
    }

    interface LogoutUrlBuilder {
        String url();
    }
}
