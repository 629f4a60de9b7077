// Stand-in for Hub's client library: REST clients for bulk imports.
package jetbrains.jetpass.importing.client;

import jetbrains.jetpass.client.accounts.BaseAccountsClient;

public class ImportClient {
  private final BaseAccountsClient client;

  public ImportClient(BaseAccountsClient client) { this.client = client; }

  public UsersImportClient getUsersImportClient() { return new UsersImportClient(client.getRest()); }
}
