/*
 * Keeps ints in an array that doubles when full; push, pop and peek treat the end of the list as
 * the top of a stack.
 */
package unnamed;

/** Growable list of ints, also used as a stack. */
public final class IntList {
  private int[] values;
  public int size;

  public IntList(int capacity) {
    values = new int[capacity];
  }

  public final void clear() {
    size = 0;
  }

  public final void add(int value) {
    if (size == values.length) {
      // Growth relies on a starting capacity above zero: a full list of 4 grows to 8.
      int[] grown = new int[size * 2];
      System.arraycopy(values, 0, grown, 0, size);
      values = grown;
    }
    values[size++] = value;
  }

  public final int get(int index) {
    return values[index];
  }

  public final void push(int value) {
    add(value);
  }

  public final int pop() {
    // Nothing checks for an empty list, and clear only resets size.
    return values[--size];
  }

  public final int peek() {
    return values[size - 1];
  }
}
