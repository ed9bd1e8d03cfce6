/*
 * Holds twelve boolean slots set from key codes; firstSetFlag reports the lowest set slot, or -1
 * when none is set.
 */
package unnamed;

public final class Flags {
  private static boolean [] flags = new boolean [12];

  public static void setFlag(boolean val, int key)
  {
    // Digit characters and negative codes share slots 2 to 10, and -6 and -7 also set slots 0 and
    // 1. Unmatched codes change nothing.
    int n = -1;

    if (key == '2' || key == -1)
      n = 2;
    else if (key == '8' || key == -2)
      n = 3;
    else if (key == '4' || key == -3)
      n = 4;
    else if (key == '6' || key == -4)
      n = 5;
    else if (key == '1' || key == '5' || key == -5 || key == -6)
    {
      if (key == -6) flags[0] = val;
      n = 6;
    } else if (key == '3' || key == -7)
    {
      if (key == -7) flags[1] = val;
      n = 7;
    } else if (key == '7')
      n = 8;
    else if (key == '9')
      n = 9;
    else if (key == '0')
      n = 10;

    if (n >= 0) flags[n] = val;
  }

  public static boolean getFlag(int key)
  {
    return flags[key];
  }

  public static byte firstSetFlag()
  {
    for (byte i = 0 ; i < flags.length ; i++) {
      if (flags[i]) return i;
    }

    return -1;
  }

  public static void clearFlags()
  {
    for (int i = 0 ; i < 12 ; i++)
      flags[i] = false;
  }
}
