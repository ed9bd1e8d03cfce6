package unnamed;

/** A fighter definition from property.bin. */
public final class FighterDef {
  public String name;
  // Sprite id, class, then the stat bases
  public int[] data;
  // Player magic or enemy move list
  public short[] moves;
  // Enemy drops: item id, chance pairs
  public short[] drops;

  /**
   * The arrays are kept by reference, so later changes to the passed arrays show here.
   */
  public FighterDef(String name, int[] stats, short[] statBoost, short[] skills, short[] drops) {
    this.name = name;
    this.data = stats;
    this.moves = skills;
    this.drops = drops;
  }
}
