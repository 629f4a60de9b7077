// Stand-in for the host's base of authentication managers and their login/logout URL builders.
package jetbrains.charisma.authentication;

public abstract class BaseAuthenticationManager implements IAuthenticationManager {
    public abstract static class LoginUrlBuilder implements IAuthenticationManager.LoginUrlBuilder {
        protected final BaseAuthenticationManager manager;
        protected String returnTo;
        protected String message;
        protected boolean renew;

        public LoginUrlBuilder(BaseAuthenticationManager manager) { this.manager = manager; }

        public LoginUrlBuilder renew() { renew = true; return this; }

        public LoginUrlBuilder returnTo(String url) { returnTo = url; return this; }

        public LoginUrlBuilder message(String message) { this.message = message; return this; }
    }

    public abstract static class LogoutUrlBuilder implements IAuthenticationManager.LogoutUrlBuilder {
        protected final BaseAuthenticationManager manager;

        public LogoutUrlBuilder(BaseAuthenticationManager manager) { this.manager = manager; }
    }
}
