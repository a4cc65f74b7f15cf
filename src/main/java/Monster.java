/*
 * A dropped pickup spawned on the hero's position. spawn claims a free World.monsters slot and
 * sets up a weapon, potion or coin drop by subtype. Movement first runs a drift phase that slides
 * it along a random angle with speeds falling from 16 to 1, then a pickup phase in which
 * overlapping the hero grants the drop and shows a message. The entry clears its own slot on
 * pickup or once lifeTimer runs out.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends Actor
{
	private Item weapon;
	private Item potion;
	/**
	 * Gold granted by each coin drop, shared by all instances.
	 */
	private static int coinReward;
	private int phase;
	private int mode;
	private int angle;
	private int dx;
	private int dy;
	private int speedIndex;
	/**
	 * The drift walks this array from the last entry down, one speed per update.
	 */
	private static int[] SPEEDS;
	/**
	 * Counts down once per pickup-phase update; the post-decrement check first sees a negative
	 * value on the 182nd such update, which removes the drop.
	 */
	private int lifeTimer;
	private boolean spawned;
	private static final short[] DEFAULTS;

	static
	{
		Monster.coinReward = 10;
		Monster.SPEEDS = new int[] { 1, 2, 3, 4, 8, 16 };
		( DEFAULTS = new short[16] )[4] = 0;
		DEFAULTS[5] = -1;
		DEFAULTS[6] = World.kindSprites[1];
		DEFAULTS[7] = 0;
		DEFAULTS[8] = 0;
		DEFAULTS[9] = 0;
	}

	public Monster()
	{
		this.lifeTimer = 180;
	}

	public static final Monster spawn( final byte subtype, final int itemIndex )
	{
		final int slot;
		// Returns null when no slot is free, so callers must check the result.
		if (( slot = World.findFreeSlot() ) == -1)
		{
			return null;
		}
		final Monster monster = new Monster();
		( World.monsters[slot] = monster ).params = new short[16];
		monster.params[0] = 3;
		monster.params[1] = (short)slot;
		monster.params[4] = 50;
		monster.params[5] = -1;
		// params[6] takes the sprite for kind 3 from World.kindSprites.
		monster.params[6] = World.kindSprites[monster.params[0]];
		monster.params[7] = 0;
		// The drop starts on the hero's position, so World.hero must already be set.
		monster.params[8] = World.hero.params[8];
		monster.params[9] = World.hero.params[9];
		monster.setFlag(8);
		monster.setFlag(16);
		monster.spawned = true;
		monster.phase = 0;
		monster.angle = MathUtil.random(256);
		monster.speedIndex = Monster.SPEEDS.length - 1;
		// The first step vector uses the fastest speed, SPEEDS[5] = 16, along the random angle.
		monster.dx = MathUtil.vectorX(Monster.SPEEDS[monster.speedIndex], monster.angle);
		monster.dy = MathUtil.vectorY(Monster.SPEEDS[monster.speedIndex], monster.angle);
		switch (subtype)
		{
			case 0:
				monster.params[7] = 13;
				monster.weapon = Item.create((short)0, (short)itemIndex);
				monster.mode = 0;
				break;
			case 1:
				monster.params[7] = 7;
				// Potion ids 24 and 25 use their own animations instead of 7.
				if (itemIndex == 24)
				{
					monster.params[7] = 17;
				}
				if (itemIndex == 25)
				{
					monster.params[7] = 19;
				}
				monster.potion = Item.create((short)1, (short)itemIndex);
				monster.mode = 1;
				break;
			case 2:
				// Subtype 2 is a coin drop and carries no item.
				monster.params[7] = 11;
				monster.mode = 2;
				break;
		}
		return monster;
	}

	public final boolean updateMovement()
	{
		// During the drift phase each update moves by a decreasing step and skips
		// collision-blocked moves. After the slowest step the animation is advanced and the
		// pickup phase begins.
		if (this.phase == 0)
		{
			final int newX = this.params[8] + this.dx;
			final int newY = this.params[9] + this.dy;
			if (TileMap.collisionAt(newX, newY) == 0)
			{
				this.params[8] = (short)newX;
				this.params[9] = (short)newY;
			}
			// Six speeds give six drift updates with steps of 16, 8, 4, 3, 2 and 1, after which
			// speedIndex becomes -1 and the phase switches.
			--this.speedIndex;
			if (this.speedIndex < 0)
			{
				this.phase = 1;
				// Advances to the next animation id, e.g. 13 to 14 for a weapon drop.
				++this.params[7];
			}
			else
			{
				this.dx = MathUtil.vectorX(Monster.SPEEDS[this.speedIndex], this.angle);
				this.dy = MathUtil.vectorY(Monster.SPEEDS[this.speedIndex], this.angle);
			}
			return true;
		}
		boolean del = false;
		// Pickup needs the hero within one hit width and one hit height of the drop on each axis.
		if (Math.abs(World.hero.params[8] - this.params[8]) < TileMap.hitWidth() && Math.abs(World.hero.params[9] - this.params[9]) < TileMap.hitHeight())
		{
			switch (this.mode)
			{
				case 0:
					World.hero.addItem(this.weapon);
					World.hero.showMessage(0, this.weapon.getName());
					break;
				case 1:
					World.hero.addBuff(this.potion);
					// A potion of kind 2 applies its effect at once instead of staying as
					// a buff.
					if (this.potion.getKind() == 2)
					{
						World.hero.removeBuff(this.potion);
						final short[] slots = this.potion.getSlots();
						World.hero.applyEffect((byte)slots[0], GameData.itemTable[slots[0]][3], GameData.itemTable[slots[0]][1]);
						break;
					}
					World.hero.showMessage(0, this.potion.getName());
					break;
				case 2:
					World.hero.addGold(Monster.coinReward);
					World.hero.showMessage(0, new StringBuffer().append("\u91d1").append(Monster.coinReward).toString());
					break;
			}
			del = true;
		}
		if (this.lifeTimer-- < 0)
		{
			del = true;
		}
		if (del)
		{
			// params[1] holds the monster's own slot, so removal clears exactly its entry.
			World.monsters[this.params[1]] = null;
		}
		// Both phases return true, whether or not the drop was removed.
		return true;
	}

	public final void loadState()
	{
	}

	public final void updateAnimation()
	{
	}

	public final void paint( final Graphics g, final int cx, final int cy )
	{
		super.paint(g, cx, cy);
	}
}
