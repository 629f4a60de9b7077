// Stand-in for Hub's client library: the typed REST clients of one Hub URL and one set of credentials.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.client.hub.HubClient;

public class BaseAccountsClient {
  private final HubClient hubClient;
  private final RestClient rest;

  public BaseAccountsClient(HubClient hubClient, RestClient rest) { this.hubClient = hubClient; this.rest = rest; }

  public RestClient getRest() { return rest; }
  public HubClient getHubClient() { return hubClient; }
  public UserClient getUserClient() { return new UserClient(rest); }
  public UserGroupClient getUserGroupClient() { return new UserGroupClient(rest); }
  public ProjectTeamClient getProjectTeamClient() { return new ProjectTeamClient(rest); }
  public RoleClient getRoleClient() { return new RoleClient(rest); }
  public PermissionClient getPermissionClient() { return new PermissionClient(rest); }
  public ServiceClient getServiceClient() { return new ServiceClient(rest); }
  public ResourceClient getResourceClient() { return new ResourceClient(rest); }
  public ProjectClient getProjectClient() { return new ProjectClient(rest); }
  public SettingClient getSettingsClient() { return new SettingClient(rest); }
  public AuthModuleClient getAuthModuleClient() { return new AuthModuleClient(rest); }
  public KeyStoreClient getStoreClient() { return new KeyStoreClient(rest); }
  public CertificateClient getCertificateClient() { return new CertificateClient(rest); }
  public UserDetailClient getUserDetailClient() { return new UserDetailClient(rest); }

  public ServiceCredentialsValidationResult checkServiceCredentials() { return ServiceCredentialsValidationResult.check(rest); }
}
