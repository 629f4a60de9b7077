// Stand-in for the host web framework's access to the current HTTP request (set by the host's REST layer).
package webr.framework.controller;

import java.lang.reflect.Proxy;
import java.net.URI;
import javax.servlet.http.HttpServletRequest;

public class BaseApplication {
    private static final ThreadLocal<URI> CURRENT = new ThreadLocal<>();

    public static void setRequestUri(URI uri) {
        if (uri == null) CURRENT.remove(); else CURRENT.set(uri);
    }

    /** The request being served on this thread, or null outside a request; it answers the URL parts only. */
    public static HttpServletRequest getRequest() {
        URI uri = CURRENT.get();
        if (uri == null) return null;
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getContextPath": return "";
                    case "getScheme": return uri.getScheme();
                    case "getServerName": return uri.getHost();
                    case "getServerPort": return uri.getPort();
                    case "getRequestURI": return uri.getPath();
                    default: return null;
                }
            });
    }

    public static String getFullContextPath() {
        URI uri = CURRENT.get();
        return uri == null ? null : uri.getScheme() + "://" + uri.getAuthority();
    }
}
