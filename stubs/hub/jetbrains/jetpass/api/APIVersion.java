// Stand-in for Hub's client library: the REST API version a client asks for.
package jetbrains.jetpass.api;

public enum APIVersion { NEW_TEAMS }
