// Stand-in for Hub's client library: base of a user's account details in one auth module.
package jetbrains.jetpass.rest.dto;

public class DetailsJSON extends IdJSON {}
