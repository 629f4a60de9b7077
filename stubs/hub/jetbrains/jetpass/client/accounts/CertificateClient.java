// Stand-in for Hub's client library: REST client for trusted certificates.
package jetbrains.jetpass.client.accounts;

import java.util.List;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.RestClient;
import jetbrains.jetpass.rest.dto.CertificateJSON;

public class CertificateClient {
  private final RestClient rest;

  public CertificateClient(RestClient rest) { this.rest = rest; }

  public Page getCertificatePage(BaseFilter<?> filter, Partial<?> partial) { return rest.page("certificates", filter, partial, Page.class); }
  public CertificateJSON getCertificate(String id, Partial<?> partial) { return rest.find("certificates/" + id, CertificateJSON.class, partial); }
  public CertificateJSON createCertificate(CertificateJSON certificate, Partial<?> partial) { return rest.post("certificates", certificate, partial, CertificateJSON.class); }
  public void updateCertificate(String id, CertificateJSON certificate) { rest.update("certificates/" + id, certificate); }
  public void deleteCertificate(String id) { rest.delete("certificates/" + id); }

  public static class Page extends jetbrains.jetpass.client.Page<CertificateJSON> {
    public List<CertificateJSON> getCertificates() { return getItems(); }
  }
}
