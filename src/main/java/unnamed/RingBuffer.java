package unnamed;

// Fixed-capacity circular queue of Objects.
public final class RingBuffer {
  private Object[] buffer;
  private int head, tail, cursor;
  public int size;

  // If given a capacity, allocates a fresh array.
  public RingBuffer(int capacity) {
    if (capacity < 1)
      throw new RuntimeException();
    buffer = new Object[capacity];
  }
  // If given an existing array, wraps it directly.
  public RingBuffer(Object[] buffer) {
    if (buffer == null)
      throw new RuntimeException();
    this.buffer = buffer;
    // A wrapped array counts as full, so add throws until an item is removed.
    size = buffer.length;
  }

  // Appends an item at the tail.
  public final void add(Object item) {
    int next = (tail + 1) % buffer.length;
    // Reject if the buffer is full.
    if (size < buffer.length) {
      buffer[tail] = item;
      tail = next;
      size++;
      return;
    }
    throw new RuntimeException();
  }

  // Removes an item from the head.
  public final Object remove() {
    int next = (head + 1) % buffer.length;

    if (size > 0) {
      Object obj = buffer[head];
      buffer[head] = null;
      head = next;
      size--;
      return obj;
    }
    throw new RuntimeException();
  }

  // Looks up an item relative to head without removing it.
  public final Object peek(int offset) {
    // offset wraps modulo capacity and is not checked against size, so offsets past the last item
    // can return null or old slots.
    return buffer[(offset + head) % buffer.length];
  }

  // Drains all items and resets pointers.
  public final void clear() {
    while (size > 0) {
      remove();
    }
    tail = 0;
    head = 0;
    cursor = 0;
    size = 0;
  }

  // Returns the item at the cycling cursor and advances it, wrapping after the last item.
  public final Object next() {
    Object obj = buffer[(head+cursor) % buffer.length];
    cursor = (cursor+1) % buffer.length;
    // The cursor cycles through 0 to size - 1, and when size is 0 it stays at 0 and returns the
    // head slot.
    if (cursor > (size - 1))
      cursor = 0;
    return obj;
  }
}
