// Stand-in for Hub's client library: access to Hub's dashboards (no member is used).
package jetbrains.jetpass.dao.remote.api.dashboard;

public interface RemoteDashboardDAO {}
