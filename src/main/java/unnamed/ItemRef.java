package unnamed;

/* Item database pointer that causes inserted objects to
 * match pointers to the same parent object (the actual item definition). */
public final class ItemRef {
	public int itemId;

	public ItemRef() { }
	public ItemRef(int itemId) { this.itemId = itemId; }

	/**
	 * The hash and equality depend only on itemId, so refs to the same item match as keys.
	 */
	public final int hashCode() {
		return itemId;
	}

	public final boolean equals(Object obj) {
		if (!(obj instanceof ItemRef)) {
			return false;
		}

		ItemRef other = (ItemRef)obj;
		if (other.itemId == itemId) {
			return true;
		} else {
			return false;
		}
	}
}
