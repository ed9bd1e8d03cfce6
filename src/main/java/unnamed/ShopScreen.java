package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shop interface. Used for both buying and selling.
 */
public final class ShopScreen extends Panel {

	// Window size
	private int panelWidth = 176;
	private int panelHeight = 220;

	public boolean buying = true;
	public int quantity = 1;
	public int[] itemIds;

	public Vector itemList = new Vector();
	private Vector buyMenuItems = new Vector();
	private Vector sellMenuItems = new Vector();

	/**
	 * List 0 is the item list, lists 1 and 2 the buy and sell confirmations. update() and
	 * paintLayer() switch on these columns.
	 */
	private ListMenu menu = new ListMenu(new Vector[] { itemList,
			this.buyMenuItems, this.sellMenuItems }, new short[][] {
	// Item list
			{ (short) (this.panelWidth - 14), 5, 2, 1, 0, 7, 12 },
			// Buy confirmation
			{ 51, 2, 0, 0, 1, -1, -1 },
			// Sell confirmation
			{ 51, 2, 0, 0, 1, -1, -1 } });
	
	private short[] slotIndexes = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14 };
	private int frame;

	/**
	 * Initialize the shop display.
	 */
	public ShopScreen(ScriptEngine engine) {
		super(engine);
		// Build the buy and sell confirmation submenus
		GameUtils.fillMenu(this.buyMenuItems, new String[] { "购买", "取消" },
				null, null);
		GameUtils.fillMenu(this.sellMenuItems, new String[] { "卖出", "取消" },
				null, null);
		this.menu.padding = 5;
	}

	public final void onActiveChanged(boolean active) {
		if (active) {
			// Lists are rebuilt on every activation. The gold graphic lives only while the shop is
			// active, and paintLayer draws it.
			this.menu.reset();
			if (this.buying) {
				// Sold item IDs
				loadItems();
			} else {
				// Filter out items with nothing left to sell
				removeSoldOut();
			}
			// Select the first row
			this.menu.setRow(0, 0);
			// Load the gold graphic
			DataCache.loadMap("/other/47.png", "gold");
		} else {
			DataCache.unloadMap("gold");
		}
	}

	/**
	 * Show the items offered for sale.
	 */
	private void loadItems() {
		itemList.removeAllElements();
		// itemIds must be set before a buying activation.
		for (int idx = 0; idx < itemIds.length; idx++) {
			Item item = DataCache.getItemDef(itemIds[idx]);
			item.targetIndex = 1;
			itemList.addElement(new ItemRef(item.id));
		}
	}

	/**
	 * Collect the player's items for selling and drop those whose count equals
	 * their equipped count.
	 */
	private void removeSoldOut() {
		DataCache.collectActiveItems(this.slotIndexes, this.itemList, 2);
		for (int idx = 0; idx < this.itemList.size(); idx++) {
			Item item = DataCache.getItemDef(((ItemRef) this.itemList
					.elementAt(idx)).itemId);
			// Nothing left to sell
			if (item.count == item.equipped) {
				// The decrement keeps idx on the element shifted into the freed place, so
				// neighbouring entries are not skipped.
				this.itemList.removeElementAt(idx--);
			}
		}
	}

	public final void update() {
		frame++;
		// Input is handled only while no dialog is open.
		if (owner.dialog.isClosed()) {
			int menuAction = menu.handleInput();
			int pos = menu.columnOf(menu.depth);
			int row = menu.rowOf(menu.depth);
			// The item under the cursor in the list stays the subject of the confirmation
			// submenus.
			Item item = (Item) menu.itemAt(0);
			switch (pos) {
			// Item?
			case 0:
				// Buying?
				if (menuAction == ListMenu.SELECT && this.buying) {
					// Not enough money?
					if (owner.money < item.price * quantity) {
						menu.pendingSteps = 1;
						owner.showDialog(-1, 0, "余额不足", null, true);
					} else if (item.count >= 99) {
						menu.pendingSteps = 1;
						owner.showDialog(-1, 0, "已达该物品上限", null, true);
					}
				}
				if (menuAction == ListMenu.CANCEL) {
					// Leave the shop
					owner.switchScreen(4, 0);
					return;
				}
				break;

			case 1:
			case 2:
				if (menuAction == ListMenu.SELECT) {
					// Confirmed
					if (row == 0) {
						if (this.buying) {
							owner.money -= item.price * quantity;
							DataCache.adjustItemCount(item.id, 1);
						} else {
							// Update party cash and item list
							owner.money += item.price * 60 / 100;
							DataCache.adjustItemCount(item.id, -1);
							// Update filtered item list
							removeSoldOut();
						}
					}
					menu.pendingSteps = 1;
				}
				break;
			}
		}
	}
	
	public final void paint(Graphics graphics) {
		// Break off menu clipping
		
		graphics.setClip(0, 0, 240, 320);
		// The offset cycles from -52 to -1 to scroll the stripes.
		GameUtils.drawStripes(graphics, frame % 52 - 52);
		
		// Center the panel horizontally
		graphics.translate(32, 50);

		// Menu background
		graphics.setColor(9414277);
		graphics.fillRect(0, 0, panelWidth, this.panelHeight);
		// Menu box
		menu.paint(this, graphics);
		graphics.translate(-32, -50);
	}

	// Draws the item details and the balance for the item list; always returns
	// false.
	public final boolean paintLayer(Graphics gc, int layer) {
		// What kind of submenu is this?
		int pos;
		switch (pos = menu.columnOf(layer)) {
		// Item list
		case 0:
			menu.flat = true;
			break;
		default:
			menu.flat = false;
		}

		if (pos > 0) {
			return false;
		}
		
		Item item = null;
		Object unused = null;
		// Any exception from itemAt ends this layer without drawing.
		try {
			// Show item details
			item = (Item) menu.itemAt(layer);
		} catch (Exception e1) {
			return false;
		}

		// Labels
		String buyLabel = "买入价格";
		String sellLabel = "卖出价格";
		String total = "当前余额";
		int x = menu.cellX;
		
		// The price row sits 59 px above the panel bottom, and the balance row 27 px below it.
		int y = this.panelHeight - 59;
		ListMenu.drawPanel(gc, 4, 2, this.panelWidth - 8, this.panelHeight - 5,
				0);

		gc.setClip(0, 0, this.panelWidth, this.panelHeight);

		// Draw containing panel and fill in item information
		if (item != null) {
			gc.setColor(9414277);
			gc.drawLine(3, 112, this.panelWidth - 4, 112);
			gc.drawLine(3, y, this.panelWidth - 4, y);
			
			DataCache.getMap("gold").draw(gc, x + 2, y + 6);
			int value;
			String priceLabel;
			if (this.buying) {
				priceLabel = buyLabel;
				value = item.price * quantity;
			} else {
				priceLabel = sellLabel;
				value = item.price * 60 / 100;
			}
			GameUtils.drawText(priceLabel, 100, 0, 1, gc, x + 28, y + 5);
			GameUtils.drawNumberAligned(value, false, 2, gc, this.panelWidth - 8,
					y + 5);
		}
		y += 27;

		gc.setColor(9414277);
		gc.drawLine(3, y, this.panelWidth - 4, y);

		DataCache.getMap("gold").draw(gc, x + 2, y + 6);

		GameUtils.drawText(total, 100, 0, 1, gc, x + 28, y + 5);
		GameUtils.drawNumberAligned(owner.money, false, 2, gc, this.panelWidth - 8, y + 5);

		ListMenu.drawFrame(gc, 4, 2, this.panelWidth - 8, this.panelHeight - 5,
				0, 2);
		
		return false;
	}
	
	public final void drawItem(Graphics graphics, int listId, Object item,
			int row, int x, int y) {
		// Hide ownership info in buying mode
		switch (menu.columnOf(listId)) {
		case 0:
			Item entry = (Item) item;
			// Selling shows count minus equipped, the number that can be sold.
			if (!this.buying) {
				GameUtils.drawNumberAligned(entry.count - entry.equipped, false, 2,
						graphics, x
								+ (menu.cellWidth - menu.scrollBarWidth - 6), y);
			}
			break;
		}
	}
}
