// Stand-in for Hub's client library: the entry point that makes REST clients for one Hub URL.
package jetbrains.jetpass.client.hub;

import java.util.concurrent.TimeUnit;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import jetbrains.jetpass.api.APIVersion;
import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.oauth2.OAuth2Client;

public class HubClient {
  private final Client client;
  private final String url;

  private HubClient(Client client, String url) { this.client = client; this.url = url; }

  /** The JAX-RS client is built from this builder, so whatever it registers sees every request. */
  public static HubClientBuilder builder(ClientBuilder jersey) { return new HubClientBuilder(jersey); }

  public BaseAccountsClient getAccountsClient() { return new BaseAccountsClient(this, new RestClient(client, url, null)); }

  /** Calls authenticated as the service (HTTP Basic with its id and secret); none when either is null. */
  public BaseAccountsClient getAccountsClient(String serviceId, String secret, String... applications) {
    String auth = serviceId == null || secret == null ? null : RestClient.basic(serviceId, secret);
    return new BaseAccountsClient(this, new RestClient(client, url, auth));
  }

  public OAuth2Client getOAuthClient() { return new OAuth2Client(new RestClient(client, url, null)); }

  public static class HubClientBuilder {
    private final ClientBuilder jersey;
    private Client client;

    HubClientBuilder(ClientBuilder jersey) { this.jersey = jersey; }

    public HubClientBuilder readTimeout(int ms) { jersey.readTimeout(ms, TimeUnit.MILLISECONDS); return this; }
    public HubClientBuilder connectTimeout(int ms) { jersey.connectTimeout(ms, TimeUnit.MILLISECONDS); return this; }
    public HubClientBuilder apiVersion(APIVersion version) { return this; }

    public synchronized HubClient build(String baseUrl) {
      if (client == null) client = jersey.build();
      return new HubClient(client, baseUrl);
    }
  }
}
