// Stand-in for Hub's client library: access to Hub's metrics (no member is used).
package jetbrains.jetpass.dao.remote.api.metrics;

public interface RemoteMetricsDAO {}
