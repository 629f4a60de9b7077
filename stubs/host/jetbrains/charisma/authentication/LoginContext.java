// Stand-in for the host's login credentials.
package jetbrains.charisma.authentication;

public class LoginContext {
    private final String login;
    private final String password;

    public LoginContext(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() { return login; }

    public String getPassword() { return password; }
}
