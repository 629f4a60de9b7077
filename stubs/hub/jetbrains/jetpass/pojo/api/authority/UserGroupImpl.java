// Stand-in for Hub's client library: a plain user group object.
package jetbrains.jetpass.pojo.api.authority;

import jetbrains.jetpass.rest.dto.UserGroupJSON;

public class UserGroupImpl extends UserGroupJSON {}
