/*
 * Looks up by a pair of shorts: find compares the first two entries of each short[] key and
 * returns the values array on a match, null otherwise.
 */
package unnamed;

public final class PairTable {
  private Object[] keys;
  private Object[] values;

  public PairTable(Object[] keys, Object[] values) {
	this.keys = keys;
	this.values = values;
  }

  public final Object[] find(int first, int second) {
	for (int i = 0; i < keys.length; i++) {
    short[] pair;
	if ((pair = (short[]) keys[i])[0] == first && pair[1] == second) {
        return values;
      }
    }
    return null;
  }
}
