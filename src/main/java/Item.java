/**
 * An item described by a six-short header: header[0] is the category (0 weapon, 1 potion, 2
 * material) and header[1] the index into that category's GameData tables. Accessors switch on the
 * category to read names, descriptions, prices, stats and attribute arrays, and return a fallback
 * string, -1 or null for any other category. create builds an item, packs category and index into
 * header[3] and copies its category's attribute row into the item's own array. createAll builds
 * every item listed for a level in one category.
 */
public final class Item {

	public short[] header;
	public short[] attributes;
	public static short[] attributeVars;

	public Item() {
		header = new short[6];
		attributes = new short[12];
	}

	static {
		// attributeVars has 12 entries, the same length as the attribute array.
		Item.attributeVars = new short[] { 2, 4, 5, 6, 7, 8, 9, 8, 9, 33, 37, 10 };
	}

	public final short getIndex() {
		return this.header[1];
	}

	public final short getLevel() {
		return this.header[2];
	}

	public final String getName() {
		switch (this.header[0]) {
		case 0:
			// The second index picks the text column: 0 holds the name, and getDescription reads
			// column 1 of the same rows.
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
			// For materials the buy price sits in column 6 and the kind (what getKind returns)
			// in column 1, unlike weapons and potions.
			return GameData.materialStats[this.header[1]][6];
		default:
			return -1;
		}
	}

	public final short getKind() {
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

	/**
	 * Column numbers mean different things per category; e.g. the buy price is column 1 for
	 * weapons and potions but column 6 for materials.
	 */
	public final short getStat(final int column) {
		switch (this.header[0]) {
		case 0:
			return GameData.weaponStats[this.header[1]][column];
		case 1:
			return GameData.potionStats[this.header[1]][column];
		case 2:
			return GameData.materialStats[this.header[1]][column];
		default:
			return -1;
		}
	}

	/**
	 * Weapons return a fresh 12-element copy of the table row, potions return the GameData row
	 * itself, and materials return this item's own attributes array, so writes to the result reach
	 * shared data for potions and this item for materials.
	 */
	public final short[] getAttributes() {
		short[] copy = new short[12];
		switch (this.header[0]) {
		case 0:
			System.arraycopy(GameData.weaponAttributes[this.header[1]], 0,
					copy, 0, GameData.weaponAttributes[this.header[1]].length);
			return copy;
		case 1:
			return GameData.potionAttributes[this.header[1]];
		case 2:
			return this.attributes;
		default:
			return null;
		}
	}

	/**
	 * Weapons have no slots; potions read potionSlots, and materials hand back their
	 * materialAttributes row.
	 */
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

	public static Item create(final short type, final short index) {
		// A negative type or index yields null, and createAll stores that null in its result.
		if (index < 0 || type < 0) {
			return null;
		}
		final Item item = new Item();
		item.header[0] = type;
		item.header[1] = index;
		// Type fills the top four bits and index the low twelve; e.g. type 2 with index 5 gives
		// 8192 + 5 = 8197, and an index above 4095 would run into the type bits.
		item.header[3] = (short) (type << 12 | index);
		if (item.header[0] == 0) {
			// Exactly 12 entries are copied, so each weaponAttributes row needs at least 12
			// values; the same holds for the potion and material rows below.
			System.arraycopy(GameData.weaponAttributes[item.header[1]], 0,
					item.attributes, 0, item.attributes.length);
			// Only weapons set header[4] and header[5]; other categories leave them 0.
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
		// Names are compared rather than codes, so two items with the same name count as a match
		// whatever their category.
		return a.getName().equals(b.getName());
	}

	/**
	 * All three id lengths are read before the switch, so level must be valid in every table even
	 * if only one is used.
	 */
	public static final Item[] createAll(final byte level, final byte type) {
		final int weaponCount = GameData.weaponIds[level].length;
		final int potionCount = GameData.potionIds[level].length;
		final int materialCount = GameData.materialIds[level].length;
		switch (type) {
		case 0: {
			final Item[] created = new Item[weaponCount];
			for (int j = 0; j < weaponCount; ++j) {
				created[j] = create((short) 0, GameData.weaponIds[level][j]);
			}
			return created;
		}
		case 1: {
			final Item[] created = new Item[potionCount];
			for (int j = 0; j < potionCount; ++j) {
				created[j] = create((short) 1, GameData.potionIds[level][j]);
			}
			return created;
		}
		case 2: {
			final Item[] created = new Item[materialCount];
			for (int j = 0; j < materialCount; ++j) {
				created[j] = create((short) 2, GameData.materialIds[level][j]);
			}
			return created;
		}
		default:
			return null;
		}
	}

}
