public final class Player extends MovingActor {
	private static short[][] animTable = {
			{ 0 },
			{},
			{ 5 },
			{}, {},
			{ 3, 4 },
			{ 6 },
			{},
			{ 7 },
			{ 0 },
			{ 0 },
			{ 2 },
			{ 1 },
			{ 11 } };

	/**
	 * Picks the animation for the current state; only state 5 varies by direction, so every other
	 * state needs just entry 0 in animTable.
	 */
	public final void updateAnimation() {
		byte index = 0;
		switch(params[3]) {
		case 5:
			index = subState;
			break;
		default:
			break;
		}
		super.setAnimation(animTable[params[3]][index]);
	}

	public final void setState(short state) {
		super.setState(state);
	}

	public final boolean updateMovement() {
		// Counts frames in the current state; state 13 waits on it before moving.
		ticks++;
		if(super.updateMovement()) {
			return true;
		}
		switch(params[3]) {
		case 11:
			if(isAnimDone()) {
				setState((short) 13);
				ticks = 0;
			}
			break;

		case 12:
			if(isAnimDone()) {
				setState((short) 0);
			}
			break;
		case 13:
			// Stays in state 13 until ticks reaches the delay in vars[35].
			if(ticks < vars[35]) {
				break;
			}
			// jump to one of the linked points, occasionally the special one
			Actor point;
			// vars[38] counts normal jumps since the last jump to vars[34]; once it reaches a
			// random 4 to 6 the jump goes there and the count resets.
			if(vars[38] >= MathUtil.randomRange(4, 6)) {
				point = World.findActor(vars[34]);
				super.subState = 1;
				vars[38] = 0;
			} else {
				// vars[30] to vars[33] hold the ids of the normal jump points.
				point = World.findActor(vars[MathUtil.randomRange(30, 33)]);
				vars[38]++;
				super.subState = 0;
			}
			if(point != null) {
				setPosition(point.params[8], point.params[9]);
				setState((short) 12);
			} else {
				// When the chosen point is not found the actor stays in state 13 and retries on
				// the next frame.
				System.out.println("张角关联的点没有激活！！！！！！！！");
			}
			break;
		}
		return true;
	}

	public final void updateAi() {
		if(isAnimDone()) {
			setState((short) 5);
		}
	}

	public final void updateCombat() {
		if(isActionFrame()) {
			short[] box = getAttackBox();
			if(subState == 0) {
				int heading = MathUtil.angle(World.heroes[0].params[8] - box[0],
						World.heroes[0].params[9] - box[1]);

				Projectile.spawn(null, 5, params[6], 9, 10, box[0], box[1], 0,
						0, heading, 13, vars[8], this, false);
			} else {
				// Eight projectiles spaced 32 apart in angle, from 0 to 224.
				for(int i = 0; i < 8; i++) {
					Projectile.spawn(null, 5, params[6], 8, 10, box[0], box[1],
							0, 0, i * 32, 11, vars[8], this, false);
				}
			}
		}
		if(isAnimDone()) {
			setState((short) 2);
		}
	}

	public final void finish() {
		if(isAnimDone()) {
			setState((short) 11);
		}
	}

	public final void startRecover() {
		if(isAnimDone()) {
			setState((short) 11);
		}
	}

	public final void activate() {
		super.activate();
	}

	public final void loadState() {
		vars = new int[39];
		// Copies spawn data into vars; the array needs 39 slots because vars[38] is used as a
		// counter.
		vars[4] = vars[5] = params[29];
		vars[8] = params[22];
		vars[9] = params[23];
		vars[30] = params[31];
		vars[31] = params[32];
		vars[32] = params[33];
		vars[33] = params[34];
		vars[34] = params[38];
		vars[35] = params[35];
		vars[36] = params[36];
		vars[37] = params[37];
		vars[10] = params[30];

		super.setState((short) 0);
		super.loadState();
		params[15] = 0;
	}
}
