// Stand-in for Hub's client library: access to Hub's trusted certificates.
package jetbrains.jetpass.dao.remote.api.ssl;

import jetbrains.jetpass.api.ssl.Certificate;
import jetbrains.jetpass.dao.api.MutableDAO;

public interface RemoteCertificateDAO extends MutableDAO<Certificate> {}
