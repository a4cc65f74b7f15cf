/**
 * The skill table. A skill's level is kept in data (0 = not learned, 1..4 learned, 4 = top), and
 * level L reads row L - 1 of its table (level 0 reads row 0). Columns: 0 level, 4 rage cost,
 * 5 attack bonus, 11 points needed for the next level (0 at the top level), 12 cooldown in
 * seconds; the other columns are unused.
 */
public final class Skills {

	/** Per-skill level; saved and replaced on load. Skills 0 and 1 start learned. */
	public static byte[] data = { 1, 1 };

	/**
	 * Must match the rows per skill in table and the top level kept in data.
	 */
	private static final int LEVELS = 4;

	private static final String[] names = { "旋风斩", "烈焰冲击" };

	private static final short[][][] table = {
		{
			{ 1, 0, 0, 0, 20, 10, 0, 0, 0, 0, 0, 100, 3 },
			{ 2, 0, 0, 0, 20, 20, 0, 0, 0, 0, 0, 200, 3 },
			{ 3, 0, 0, 0, 25, 35, 0, 0, 0, 0, 0, 400, 2 },
			{ 4, 0, 0, 0, 25, 50, 0, 0, 0, 0, 0, 0, 2 },
		},
		{
			{ 1, 0, 0, 0, 30, 15, 0, 0, 0, 0, 0, 150, 5 },
			{ 2, 0, 0, 0, 30, 30, 0, 0, 0, 0, 0, 300, 5 },
			{ 3, 0, 0, 0, 35, 45, 0, 0, 0, 0, 0, 500, 4 },
			{ 4, 0, 0, 0, 40, 65, 0, 0, 0, 0, 0, 0, 4 },
		},
	};

	private Skills() {
	}

	/**
	 * An unknown skill reads as level 0, so it is not unlocked and getParam reads row 0 instead of
	 * throwing.
	 */
	private static int level(int skill) {
		if (skill < 0 || skill >= data.length) {
			return 0;
		}
		return data[skill];
	}

	public static boolean isUnlocked(int skill) {
		return level(skill) > 0;
	}

	public static boolean isMaxed(int skill) {
		return level(skill) >= LEVELS;
	}

	public static void levelUp(byte skill) {
		// Stops at LEVELS; an unknown skill or one already at level 4 is left unchanged.
		if (skill >= 0 && skill < data.length && data[skill] < LEVELS) {
			data[skill]++;
		}
	}

	/** The value of column col at the skill's current level. */
	public static int getParam(int skill, int col) {
		return getValueAt(skill, level(skill), col);
	}

	/** The value of column col at the given level (1..4; 0 reads level 1). */
	public static int getValueAt(int skill, int level, int col) {
		if (skill < 0 || skill >= table.length) {
			return 0;
		}
		// Levels 0 and 1 both read row 0, and levels above 4 read the top row. col is not clamped,
		// so only 0 to 12 are valid.
		int row = level - 1;
		if (row < 0) {
			row = 0;
		} else if (row >= LEVELS) {
			row = LEVELS - 1;
		}
		return table[skill][row][col];
	}

	/** The rage cost (column 4) at the skill's current level. */
	public static int getCost(byte skill) {
		return getParam(skill, 4);
	}

	public static String getName(int skill) {
		// Unlike the lookups above, an unknown skill throws here.
		return names[skill];
	}
}
