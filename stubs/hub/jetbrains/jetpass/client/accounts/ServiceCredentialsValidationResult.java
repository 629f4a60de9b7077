// Stand-in for Hub's client library: whether Hub is reachable at the URL and knows and trusts the service.
package jetbrains.jetpass.client.accounts;

import com.google.gson.JsonObject;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import javax.ws.rs.ProcessingException;
import jetbrains.jetpass.client.RestClient;

public class ServiceCredentialsValidationResult {
  private final Status status;
  private final String message;

  public ServiceCredentialsValidationResult(Status status, String message) { this.status = status; this.message = message; }

  public Status getStatus() { return status; }
  public String getMessage() { return message; }

  static ServiceCredentialsValidationResult check(RestClient rest) {
    String url = rest.getBase();
    if (url == null || url.isBlank()) return new ServiceCredentialsValidationResult(Status.EMPTY_URL, url);
    try {
      URI uri = new URI(url);
      if (uri.getHost() == null || !"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) throw new IllegalArgumentException(url);
    } catch (Exception e) {
      return new ServiceCredentialsValidationResult(Status.MALFORMED_URL, e.getMessage());
    }
    try {
      JsonObject answer = rest.call("GET", "credentials", null, JsonObject.class);
      return new ServiceCredentialsValidationResult(Status.valueOf(answer.get("status").getAsString()), null);
    } catch (ProcessingException e) {
      for (Throwable t = e; t != null; t = t.getCause()) {
        if (t instanceof UnknownHostException) return new ServiceCredentialsValidationResult(Status.UNKNOWN_HOST, t.getMessage());
        if (t instanceof InterruptedIOException) return new ServiceCredentialsValidationResult(Status.TIMEOUT, t.getMessage());
        if (t instanceof ConnectException) return new ServiceCredentialsValidationResult(Status.CANT_CONNECT, t.getMessage());
      }
      return new ServiceCredentialsValidationResult(Status.CANT_CONNECT, e.getMessage());
    } catch (RuntimeException e) {
      return new ServiceCredentialsValidationResult(Status.WRONG_URL, e.getMessage());
    }
  }

  public enum Status {
    OK("Service credentials are valid"), EMPTY_URL("Empty Hub URL"), MALFORMED_URL("Malformed Hub URL"), UNKNOWN_HOST("Unknown Hub host"),
    CANT_CONNECT("Cannot connect to Hub"), TIMEOUT("Connection to Hub timed out"), WRONG_URL("No Hub at this URL"),
    SERVICE_CREDENTIALS_UNDEFINED("Service credentials are not defined"), SERVICE_NOT_REGISTERED("Service is not registered in Hub"),
    SERVICE_WRONG_SECRET("Wrong service secret"), SERVICE_NOT_VERIFIED("Service is not trusted in Hub");

    private final String message;

    Status(String message) { this.message = message; }

    public String getMessage() { return message; }
  }
}
