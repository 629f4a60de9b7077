// Stand-in for Hub's client library: a plain project object.
package jetbrains.jetpass.pojo.api.security;

import jetbrains.jetpass.rest.dto.ProjectJSON;

public class ProjectImpl extends ProjectJSON {}
