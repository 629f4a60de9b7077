// Stand-in for Hub's client library: a plain role object.
package jetbrains.jetpass.pojo.api.security;

import jetbrains.jetpass.rest.dto.RoleJSON;

public class RoleImpl extends RoleJSON {}
