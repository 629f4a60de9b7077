// Stand-in for Hub's client library: REST client for users' auth module details.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.rest.dto.DetailsJSON;

public class UserDetailClient {
  private final RestClient rest;

  public UserDetailClient(RestClient rest) { this.rest = rest; }

  public void updateUserDetail(String id, DetailsJSON details) { rest.update("userdetails/" + id, details); }
}
