package unnamed;

/** An item, magic or equipment definition from item.bin, also used as a plain menu row. */
public final class Item {
  public int id;
  public byte kind;
  public String name;
  public String desc;
  /**
   * A short, so prices stop at 32767.
   */
  public short price;
  public short[] buffs;
  public short[] effects;
  // How many are held, and how many of those are worn
  public int count;
  public int equipped;
  // The ListMenu list that selecting this row opens, -1 for none
  public byte targetIndex = -1;

  /**
   * count and equipped start at 0, and targetIndex stays -1 until set.
   */
  public Item(int id, byte kind, String name, String desc, short price, short[] buffs, short[] effects) {
    this.id = id;
    this.kind = kind;
    this.name = name;
    this.desc = desc;
    this.price = price;
    this.buffs = buffs;
    this.effects = effects;
  }
}
