/*
 * Keeps one scrolling list for an inventory screen. refresh rebuilds the list for the current
 * category from the hero's items or buffs, or from items created for the current level. The
 * selection is a window start topIndex plus a cursor offset inside a window of rowSizes[category]
 * rows. moveCursor steps that pair with wrap-around, and setCategory saves the old category's pair
 * and restores or resets the new one before refreshing. The getters read the entry at topIndex +
 * cursorIndex, and one shared pager is held in instance.
 */
import java.util.Enumeration;

public final class InventoryPager {
	/**
	 * Visible rows for each category 0 to 12; 2<<1 is 4.
	 */
	private static final byte[] rowSizes;
	/**
	 * Per category, [0] holds the saved topIndex and [1] the saved cursorIndex; they are stored as
	 * bytes, so values above 127 do not survive the round trip.
	 */
	private static byte[][] savedPositions;

	private int category;
	private int topIndex;
	private int cursorIndex;
	private ItemList items;

	public final boolean moveCursor() {
		int oldTop = this.topIndex;
		int oldCursor = this.cursorIndex;
		boolean moved = false;
		// keys 1/4 step backward, keys 2/8 step forward, wrapping at both ends
		if(Input.isPressed(1)) {
			// Stepping back from the first entry wraps to the last. With 10 entries and 4 rows,
			// top becomes 6 and cursor 3, giving absolute 9.
			if(this.cursorIndex > 0) {
				this.cursorIndex--;
			} else if(topIndex > 0) {
				topIndex--;
			} else {
				topIndex = Math.max(items.size() - rowSizes[category], 0);
				this.cursorIndex = items.size() - topIndex - 1;
			}
		} 
		else if(Input.isPressed(2)) {
			// Stepping forward moves the cursor until the window's last row or the list's last
			// entry, then scrolls, and from the last entry wraps to top 0, cursor 0.
			if(this.cursorIndex < rowSizes[category] - 1
					&& this.cursorIndex < items.size() - 1) {
				this.cursorIndex++;
			} else if(topIndex < items.size() - rowSizes[category]) {
				topIndex++;
			} else {
				this.cursorIndex = 0;
				topIndex = 0;
			}
		}

		// The 4/8 pair is checked separately from the 1/2 pair, so one key from each pair pressed
		// together moves twice.
		if(Input.isPressed(4)) {
			if(this.cursorIndex > 0) {
				this.cursorIndex--;
			} else if(topIndex > 0) {
				topIndex--;
			} else {
				topIndex = Math.max(items.size() - rowSizes[category], 0);
				this.cursorIndex = items.size() - topIndex - 1;
			}
		} 
		else if(Input.isPressed(8)) {
			if(this.cursorIndex < rowSizes[category] - 1
					&& this.cursorIndex < items.size() - 1) {
				this.cursorIndex++;
			} else if(topIndex < items.size() - rowSizes[category]) {
				topIndex++;
			} else {
				this.cursorIndex = 0;
				topIndex = 0;
			}
		}

		// Returns true when either index changed, whether by a cursor step, a scroll or a wrap.
		if(oldTop != topIndex) {
			moved = true;
		}
		if(oldCursor != cursorIndex) {
			moved = true;
		}
		return moved;
	}

	public final void refresh() {
		// The list is rebuilt from scratch on each call; categories 11 and 12 fall to default and
		// stay empty.
		items.clear();
		Hero2 h = World.hero;
		switch(category) {
		case 0:
			// Four fixed slots looked up by the ids held in these vars, keyed as strings; a
			// missing entry is added as null.
			items.add((Item) h.items.get(h.vars[25] + ""));
			items.add((Item) h.items.get(h.vars[29] + ""));
			items.add((Item) h.items.get(h.vars[26] + ""));
			items.add((Item) h.items.get(h.vars[28] + ""));
			break;
		case 1:
			// Categories 1 to 4 start with a null entry and then take items of kind 3, 0, 2 and 4
			// in turn. Equipped items are inserted with position 0 and the rest are appended.
			items.add(null);
			Enumeration e = World.hero.items.keys();
			while(e.hasMoreElements()) {
				Item item = (Item) h.items.get(e.nextElement());
				if(item.getKind() == 3) {
					if(h.isEquipped(item))
						items.insert(item,0);
					else 
						items.add(item);
				}
			}
			break;
		case 2:
			items.add(null);
			Enumeration e1 = World.hero.items.keys();
			while(e1.hasMoreElements()) {
				Item item = (Item) h.items.get(e1.nextElement());
				if(item.getKind() == 0) {
					if(h.isEquipped(item))
						items.insert(item,0);
					else 
						items.add(item);
				}
			}
			break;
		case 3:
			items.add(null);
			Enumeration e2 = h.items.keys();
			while(e2.hasMoreElements()) {
				Item item = (Item) h.items.get(e2.nextElement());
				if(item.getKind() == 2) {
					if(h.isEquipped(item))
						items.insert(item,0);
					else 
						items.add(item);
				}
			}
			break;
		case 4:
			items.add(null);
			Enumeration e3 = h.items.keys();
			while(e3.hasMoreElements()) {
				Item item = (Item) h.items.get(e3.nextElement());
				if(item.getKind() == 4) {
					if(h.isEquipped(item))
						items.insert(item,0);
					else 
						items.add(item);
				}
			}
			break;
		case 5:
			// Category 5 lists buffs of every kind except 4, and category 8 lists only kind 4.
			Enumeration buffsEnum = World.hero.buffs.keys();
			while(buffsEnum.hasMoreElements()) {
				Item buff = (Item) h.buffs.get(buffsEnum.nextElement());
				if(buff.getKind() != 4) {
					items.add(buff);
				}
			}
			break;
		case 6:
			// Category 6 lists every unequipped item; category 7 also needs stat 2 to differ from
			// 3 and an index in the listed set.
			Enumeration e4 = World.hero.items.keys();
			while(e4.hasMoreElements()) {
				Item item = (Item) h.items.get(e4.nextElement());
				if(!h.isEquipped(item)) {
					items.add(item);
				}
			}
			break;
		case 7:
			Enumeration e5 = World.hero.items.keys();
			while(e5.hasMoreElements()) {
				Item item = (Item) h.items.get(e5.nextElement());
				if(!h.isEquipped(item) && item.getStat(2) != 3 
						&& (item.getIndex() == 0 || item.getIndex() == 1
								|| item.getIndex() == 2
								|| item.getIndex() == 3
								|| item.getIndex() == 30
								|| item.getIndex() == 27
								|| item.getIndex() == 28 || item.getIndex() == 29)) {

					items.add(item);
				}
			}
			break;
		case 8:
			Enumeration buffEnum = World.hero.buffs.keys();
			while(buffEnum.hasMoreElements()) {
				Item buff = (Item) h.buffs.get(buffEnum.nextElement());
				if(buff.getKind() == 4) {
					items.add(buff);
				}
			}
			break;
		case 9:
			// Categories 9 and 10 list items freshly created for the current level, passing 0 or 1
			// as the second argument.
			Item[] weapons = Item.createAll(GameProgress.getLevel(), (byte) 0);
			for(int i = 0; i < weapons.length; i++) {
				items.add(weapons[i]);
			}
			break;
		case 10:
			Item[] potions = Item.createAll(GameProgress.getLevel(), (byte) 1);
			for(int i = 0; i < potions.length; i++) {
				items.add(potions[i]);
			}
			break;
		default:
			break;
		}

		// After the list shrinks, a selection at or past the last entry is moved onto the last
		// entry, with the window scrolled to show it; a window that reaches past the end is
		// scrolled back over the same selection.
		if((topIndex + cursorIndex) >= (items.size() - 1)) {
			// Example: 5 entries, 4 rows, top 3 and cursor 2 give top 1 and cursor 3, which is
			// absolute 4, the last entry.
			this.topIndex = Math.max(items.size() - rowSizes[this.category], 0);
			this.cursorIndex = items.size() - this.topIndex - 1;
		} else if(topIndex > Math.max(items.size() - rowSizes[this.category], 0)) {
			this.cursorIndex += topIndex - Math.max(items.size() - rowSizes[this.category], 0);
			this.topIndex = Math.max(items.size() - rowSizes[this.category], 0);
		}
	}

	private InventoryPager() {
		this.items = new ItemList(this);
	}

	public final void setCategory(int cat, boolean reset) {
		// The outgoing category's pair is saved before category changes. With reset false the new
		// category resumes where it was left, and refresh then pulls that pair back inside the new
		// list.
		savedPositions[this.category][0] = (byte) this.topIndex;
		savedPositions[this.category][1] = (byte) this.cursorIndex;
		this.category = (byte) cat;
		if(reset) {
			this.cursorIndex = 0;
			this.topIndex = 0;
		} else {
			this.topIndex = savedPositions[this.category][0];
			this.cursorIndex = savedPositions[this.category][1];
		}
		refresh();
	}

	public final Item getCurrent() {
		// An empty list gives null, and refresh can leave cursorIndex at -1 in that case, so the
		// size check must come first; in categories 1 to 4 the null entry also returns null.
		if(this.items.size() > 0) {
			return (Item) this.items.get(this.topIndex + this.cursorIndex);
		}
		return null;
	}

	public final int getCategory() {
		return this.category;
	}

	public final int getAbsoluteIndex() {
		return this.topIndex + this.cursorIndex;
	}

	public final int getTopIndex() {
		return this.topIndex;
	}

	public final int getCursorIndex() {
		return this.cursorIndex;
	}

	public final void clampScroll(int unused) {
		// Sends the cursor back to the window's first row when the category shows rows and
		// topIndex lies inside the list.
		if(0 < rowSizes[category] && topIndex < this.items.size())
			this.cursorIndex = 0;
	}

	public final int getSize() {
		return this.items.size();
	}

	public final Item getItem(int i) {
		Item item = null;
		if(i >= 0 && i < this.items.size())
			item = (Item) this.items.get(i);
		return item;
	}

	public final int getVisibleCount() {
		// The smaller of the row count and the list size; for example, 4 rows with 2 entries gives
		// 2.
		return rowSizes[category] <= items.size() ? rowSizes[category] : this.items.size();
	}

	/**
	 * Static initialisers run in text order, so this pager is built before the block below assigns
	 * rowSizes; the constructor does not read rowSizes.
	 */
	public static InventoryPager instance = new InventoryPager();

	static {
		new InventoryPager();
		rowSizes = new byte[] { 6, 4, 4, 4, 4, 12, 12, 4, 12, 12, 12, 3, 2<<1 };

		savedPositions = new byte[13][2];
	}
}
