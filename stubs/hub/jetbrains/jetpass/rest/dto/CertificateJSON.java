// Stand-in for Hub's client library: a trusted certificate as JSON.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.ssl.Certificate;

public class CertificateJSON extends IdJSON implements Certificate {
  private String name, algorithm, data;
  private Boolean disabled;

  public String getName() { return name; }
  public void setName(String v) { name = v; }
  public String getAlgorithm() { return algorithm; }
  public void setAlgorithm(String v) { algorithm = v; }
  public String getData() { return data; }
  public void setData(String v) { data = v; }
  public Boolean isDisabled() { return disabled; }
}
