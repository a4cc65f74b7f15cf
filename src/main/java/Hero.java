/**
 * A follower actor that trails World.hero. linkTo places the actor with a given id on the leader's
 * position and facing and sets flags 8 and 16, and unlink clears both flags. Each AI update either
 * consumes a queued revive by entering state 5, or steers toward a point 30 units behind the hero,
 * stepping by vars[2] on each axis and clamping to the map. Once its animation ends, updateCombat
 * returns this actor and the hero to state 0 and restores the hero's vars[4] from vars[5]. Frames
 * come from animTable, indexed by state and direction.
 */
public final class Hero extends Actor
{
	public static boolean reviveQueued;
	public static int reviveCharges;
	/**
	 * Rows are indexed by state (params[3]) and columns by direction (params[15]); rows 3, 6 and 7
	 * are empty, so those states must not reach updateAnimation.
	 */
	private static short[][] animTable;
	private int targetX;
	private int targetY;

	static
	{
		Hero.reviveCharges = 3;
		Hero.animTable = new short[][] { { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 0, 0, 1, 2 }, new short[0], { 3, 3, 4, 5 }, { 7, 7, 7, 7 }, new short[0], new short[0], { 6, 6, 6, 6 } };
	}

	public final void loadState()
	{
		this.vars = new int[23];
		// vars[2] takes the step size from params[16].
		this.vars[2] = this.params[16];
		this.setLimit((short)100);
	}

	public static void linkTo( final int id, final Actor leader )
	{
		final Actor companion;
		// Nothing happens when no actor has this id.
		if (( companion = World.findActor(id) ) != null)
		{
			reviveQueued = false;
			reviveCharges = 3;
			companion.setFlag(16);
			companion.setFlag(8);
			companion.setPosition(leader.params[8], leader.params[9]);
			companion.setDirection(leader.params[15]);
			companion.prevX = leader.params[8];
			companion.prevY = leader.params[9];
		}
	}

	public static void unlink( final int id )
	{
		final Actor companion;
		if (( companion = World.findActor(id) ) != null)
		{
			companion.clearFlag(16);
			companion.clearFlag(8);
		}
	}

	public final boolean updateMovement()
	{
		if (super.updateMovement())
		{
			return true;
		}
		return false;
	}

	public final void updateAi()
	{
		// A queued revive takes priority over movement for one call and is consumed.
		if (reviveQueued)
		{
			reviveQueued = false;
			this.setState((short)5);
			return;
		}
		if (World.hero != null)
		{
			this.setDirection(World.hero.params[15]);
			// The target is 30 units behind the hero, opposite its facing direction (0 left, 1 right,
			// 2 up, 3 down).
			switch (World.hero.params[15])
			{
				case 0:
					this.targetX = World.hero.params[8] + 30;
					this.targetY = World.hero.params[9];
					break;
				case 1:
					this.targetX = World.hero.params[8] - 30;
					this.targetY = World.hero.params[9];
					break;
				case 2:
					this.targetX = World.hero.params[8];
					this.targetY = World.hero.params[9] + 30;
					break;
				case 3:
					this.targetX = World.hero.params[8];
					this.targetY = World.hero.params[9] - 30;
					break;
			}
		}
		// The target is kept at least 5 units inside each map edge; e.g. a hero at x=10 facing
		// right gives targetX -20, which is clamped to 5.
		if (this.targetX <= 0)
		{
			this.targetX = 5;
		}
		if (this.targetY <= 0)
		{
			this.targetY = 5;
		}
		if (this.targetX >= TileMap.getWidth())
		{
			this.targetX = TileMap.getWidth() - 5;
		}
		if (this.targetY >= TileMap.getHeight())
		{
			this.targetY = TileMap.getHeight() - 5;
		}
		// Each axis moves a whole step, and both checks on an axis can run in one call; with step
		// 4, x=10 and target 12, the first branch gives 14 and the second brings it back to 10.
		if (this.params[8] < this.targetX)
		{
			this.params[8] += (short)this.vars[2];
			this.params[8] = ((this.params[8] >= TileMap.getWidth()) ? ((short)(TileMap.getWidth() - 5)) : this.params[8]);
		}
		if (this.params[8] > this.targetX)
		{
			this.params[8] -= (short)this.vars[2];
			this.params[8] = ((this.params[8] <= 0) ? 5 : this.params[8]);
		}
		if (this.params[9] < this.targetY)
		{
			this.params[9] += (short)this.vars[2];
			this.params[9] = ((this.params[9] >= TileMap.getHeight()) ? ((short)(TileMap.getHeight() - 5)) : this.params[9]);
		}
		if (this.params[9] > this.targetY)
		{
			this.params[9] -= (short)this.vars[2];
			this.params[9] = ((this.params[9] <= 0) ? 5 : this.params[9]);
		}
	}

	public final void onSkip()
	{
	}

	public final void onIdle()
	{
	}

	public final void updateCombat()
	{
		// The hero's reset depends on World.hero being set whenever this state runs, since it is
		// not checked here as it is in updateAi.
		if (this.isAnimDone())
		{
			this.setState((short)0);
			World.hero.vars[4] = World.hero.vars[5];
			World.hero.bonusReady = true;
			World.hero.clearFlag(128);
			World.hero.setState((short)0);
		}
	}

	public final void updateAnimation()
	{
		super.setAnimation(Hero.animTable[this.params[3]][this.params[15]]);
	}
}
