/** The shop/progress tier: the row of GameData.weaponIds, potionIds and materialIds. */
public final class GameProgress {
	/**
	 * Starts at tier 0, the first row of each table.
	 */
	public static byte level = 0;

	private GameProgress() {
	}

	public static byte getLevel() {
		return level;
	}
}
