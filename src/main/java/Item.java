public final class Item {

	public short[] header;
	public short[] attributes;
	public static short[] costs;

	public Item() {
		// header holds type, index, level, code and two type-specific fields.
		header = new short[6];
		attributes = new short[12];
	}

	static {
		// costs has 12 entries, the same length as the attribute array.
		Item.costs = new short[] { 2, 4, 5, 6, 7, 8, 9, 8, 9, 33, 37, 10 };
	}

	public final short getIndex() {
		return this.header[1];
	}

	public final short getLevel() {
		return this.header[2];
	}

	public final String getName() {
		// header[0] selects the table: 0 for weapons, 1 for potions, 2 for materials. Any other
		// type falls back to a placeholder text.
		switch (this.header[0]) {
		case 0:
			return GameData.weaponNames[this.header[1]][0];
		case 1:
			return GameData.potionNames[this.header[1]][0];
		case 2:
			return GameData.materialNames[this.header[1]][0];
		default:
			return "未命名";
		}
	}

	public final String getDescription() {
		switch (this.header[0]) {
		case 0:
			return GameData.weaponNames[this.header[1]][1];
		case 1:
			return GameData.potionNames[this.header[1]][1];
		case 2:
			return GameData.materialNames[this.header[1]][1];
		default:
			return "无描述";
		}
	}

	public final short getBuyPrice() {
		switch (this.header[0]) {
		case 0:
			return GameData.weaponStats[this.header[1]][1];
		case 1:
			return GameData.potionStats[this.header[1]][1];
		case 2:
			// For materials the buy price sits in column 6 and the sell price in column 1, unlike
			// weapons and potions.
			return GameData.materialStats[this.header[1]][6];
		default:
			return -1;
		}
	}

	public final short getSellPrice() {
		switch (this.header[0]) {
		case 0:
			return GameData.weaponStats[this.header[1]][3];
		case 1:
			return GameData.potionStats[this.header[1]][3];
		case 2:
			return GameData.materialStats[this.header[1]][1];
		default:
			return -1;
		}
	}

	public final short getStat(final int x) {
		switch (this.header[0]) {
		case 0:
			return GameData.weaponStats[this.header[1]][x];
		case 1:
			return GameData.potionStats[this.header[1]][x];
		case 2:
			return GameData.materialStats[this.header[1]][x];
		default:
			return -1;
		}
	}

	/**
	 * Only weapons return a fresh copy. Potions return the shared table row and materials return
	 * this item's own array, so callers that modify the result change shared state.
	 */
	public final short[] getAttributes() {
		short[] arrtmp = new short[12];
		switch (this.header[0]) {
		case 0:
			System.arraycopy(GameData.weaponAttributes[this.header[1]], 0,
					arrtmp, 0, GameData.weaponAttributes[this.header[1]].length);
			return arrtmp;
		case 1:
			return GameData.potionAttributes[this.header[1]];
		case 2:
			return this.attributes;
		default:
			return null;
		}
	}

	public final short[] getSlots() {
		switch (this.header[0]) {
		case 0:
			return null;
		case 1:
			return GameData.potionSlots[this.header[1]];
		case 2:
			return GameData.materialAttributes[this.header[1]];
		default:
			return null;
		}
	}

	public final short getCode() {
		return this.header[3];
	}

	public static final byte[] typeFlags = { 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 2 };

	public static Item create(final short t, final short i) {
		// Negative type or index gives null, so callers must handle a null item.
		if (i < 0 || t < 0) {
			return null;
		}
		final Item item = new Item();
		item.header[0] = t;
		item.header[1] = i;
		// The code packs the type into the high bits above the index. For example, type 1 with
		// index 5 gives 4096 + 5 = 4101. This assumes the index is below 4096.
		item.header[3] = (short) (t << 12 | i);
		if (item.header[0] == 0) {
			System.arraycopy(GameData.weaponAttributes[item.header[1]], 0,
					item.attributes, 0, item.attributes.length);
			item.header[4] = 1;
			item.header[5] = 3;
		} else if (item.header[0] == 1) {
			System.arraycopy(GameData.potionAttributes[item.header[1]], 0,
					item.attributes, 0, item.attributes.length);
		} else if (item.header[0] == 2) {
			System.arraycopy(GameData.materialAttributes[item.header[1]], 0,
					item.attributes, 0, item.attributes.length);
		}
		return item;
	}

	public static final boolean sameName(final Item a, final Item b) {
		return a.getName().equals(b.getName());
	}

	/**
	 * All three id lengths are read before the switch, so type must be valid in every table even
	 * if only one is used.
	 */
	public static final Item[] createAll(final byte type, final byte subtype) {
		final int l0 = GameData.weaponIds[type].length;
		final int l1 = GameData.potionIds[type].length;
		final int l2 = GameData.materialIds[type].length;
		int i = 0;
		switch (subtype) {
		case 0: {
			final Item[] arr = new Item[l0];
			for (int j = 0; j < l0; ++j) {
				arr[i++] = create((short) 0, GameData.weaponIds[type][j]);
			}
			return arr;
		}
		case 1: {
			final Item[] arr = new Item[l1];
			for (int j = 0; j < l1; ++j) {
				arr[i++] = create((short) 1, GameData.potionIds[type][j]);
			}
			return arr;
		}
		case 2: {
			final Item[] arr = new Item[l2];
			for (int j = 0; j < l2; ++j) {
				arr[i++] = create((short) 2, GameData.materialIds[type][j]);
			}
			return arr;
		}
		default:
			return null;
		}
	}

}
