/*
 * Shared constants: a small plain system font and two five-entry tables of step sizes and frame
 * counts.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface MoveConstants {
  public static final Font  font = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);
  static final byte [] stepSizes = {
      0, 2, 4, 8, 16};
  static final byte [] frameCounts = {
      0, 1, 2, 3, 4};
}
