package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for screens driven by a ScriptEngine. Subclasses must implement update and paint, and can
 * override the other hooks.
 */
public abstract class Panel {
  public boolean active;
  public int state;
  public boolean visible = true;
  public ScriptEngine owner;

  // Binds the panel to its owner engine.
  public Panel(ScriptEngine owner) {
    this.owner = owner;
  }

  // Toggles active state and notifies on transition, then runs the garbage collector.
  public final void setActive(boolean active, int state) {
    if (this.active != active) {
      this.active = active;
      onActiveChanged(active);
    }
    // state is updated and System.gc runs even when active does not change.
    this.state = state;
    System.gc();
  }

  // Called only when active changes value, override to run show/hide logic.
  public void onActiveChanged(boolean active) {}

  public abstract void update();
  public abstract void paint(Graphics graphics);

  // Key handler; returns true by default.
  public boolean onKey(int key) {
    return true;
  }

  // Per-layer paint hook; returns false by default.
  public boolean paintLayer(Graphics graphics, int layer) {
    return false;
  }

  public boolean handleItem(Graphics graphics, int layer, Object entry, int row, int x, int y) {
    return false;
  }

  public void drawItem(Graphics graphics, int layer, Object entry, int row, int x, int y) {}
}
