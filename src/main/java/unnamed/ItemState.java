package unnamed;

/** An event's on/off state and its script. */
public final class ItemState {
  public int id;
  public boolean on;
  public boolean repeatable;
  public Object[] data;

  /**
   * The fields are taken as given; data is the event's script.
   */
  public ItemState(int id, boolean on, boolean repeatable, Object[] data) {
    this.id = id;
    this.on = on;
    this.repeatable = repeatable;
    this.data = data;
  }
}
