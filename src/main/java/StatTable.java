/**
 * Level growth of the hero's stats: growth[0][i] = {c3, c2, c1, c0} (each times 100) of
 * stat = c3*L^3/100 + c2*L^2/100 + c1*L/100 + c0/100, with L = level - 1. Hero2 reads the rows
 * 2 (max HP), 5 (attack), 6 (defence), 9 (stat 33) and 11 (exp needed for the next level).
 */
public final class StatTable {

	/**
	 * For row 2 at level 3 (L = 2), the terms are 8/100 + 200/100 + 4000/100 + 10000/100 = 0 + 2 +
	 * 40 + 100, giving 142 max HP.
	 */
	public static final short[][][] growth = {
		{
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 1, 50, 2000, 10000 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 10, 300, 1000 },
			{ 0, 5, 200, 500 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 0, 0 },
			{ 0, 0, 20, 500 },
			{ 0, 0, 0, 0 },
			{ 20, 500, 5000, 10000 },
		},
	};

	private StatTable() {
	}
}
