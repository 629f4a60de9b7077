// Stand-in for Hub's client library: access to Hub's widgets (no member is used).
package jetbrains.jetpass.dao.remote.api.widget;

public interface RemoteWidgetDAO {}
