// Stand-in for Hub's client library: access to Hub's event log (no member is used).
package jetbrains.jetpass.dao.remote.api.event;

public interface RemoteEventDAO {}
