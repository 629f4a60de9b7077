// Stand-in for Hub's client library: a field selection built from field constants.
package jetbrains.jetpass.client;

import jetbrains.jetpass.client.accounts.Partial;

public class FieldPartial<T> extends Partial<T> {
  @SafeVarargs
  public FieldPartial(Partial.Field<T>... fields) { super(fields); }
}
