/*
 * Holds a mission's text and its state value, and writes or reads them as int, UTF string, then
 * int, so load must read them in the order save writes them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** A mission: its text and state (0 unknown, 1 open, 2 done). */
public final class Notice {
  public int id;
  public String text;
  public int value;

  public Notice(int id, String text) {
    this.id = id;
    this.text = text;
  }

  public final void save(DataOutputStream out) throws Exception {
    out.writeInt(id);
    out.writeUTF(text);
    out.writeInt(value);
  }

  public final void load(DataInputStream in) throws Exception {
    id = in.readInt();
    text = in.readUTF();
    value = in.readInt();
  }
}
