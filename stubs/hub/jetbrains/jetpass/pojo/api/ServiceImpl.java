// Stand-in for Hub's client library: a plain service object.
package jetbrains.jetpass.pojo.api;

import jetbrains.jetpass.rest.dto.ServiceJSON;

public class ServiceImpl extends ServiceJSON {}
