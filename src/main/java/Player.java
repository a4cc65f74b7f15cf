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
	public final void setAnimation() {
		byte index = 0;
		switch(data[3]) {
		case 5:
			index = direction;
			break;
		default:
			break;
		}
		super.playAnimation(animTable[data[3]][index]);
	}

	public final void setState(short state) {
		super.setState(state);
	}

	public final boolean updateMovement() {
		// Counts frames in the current state; state 13 waits on it before moving.
		stateTimer++;
		if(super.updateMovement()) {
			return true;
		}
		switch(data[3]) {
		case 11:
			if(isAnimationDone()) {
				setState((short) 13);
				stateTimer = 0;
			}
			break;

		case 12:
			if(isAnimationDone()) {
				setState((short) 0);
			}
			break;
		case 13:
			// Stays in state 13 until stateTimer reaches the delay in attrs[35].
			if(stateTimer < attrs[35]) {
				break;
			}
			// jump to one of the linked points, occasionally the special one
			Actor eff;
			// attrs[38] counts normal jumps since the last jump to attrs[34]; once it reaches a
			// random 4 to 6 the jump goes there and the count resets.
			if(attrs[38] >= GameMath.random(4, 6)) {
				eff = Game.findActor(attrs[34]);
				super.direction = 1;
				attrs[38] = 0;
			} else {
				// attrs[30] to attrs[33] hold the ids of the normal jump points.
				eff = Game.findActor(attrs[GameMath.random(30, 33)]);
				attrs[38]++;
				super.direction = 0;
			}
			if(eff != null) {
				setPosition(eff.data[8], eff.data[9]);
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

	public final void startAttack() {
		if(isAnimationDone()) {
			setState((short) 5);
		}
	}

	public final void performAttack() {
		if(isAttackFrame()) {
			short[] r = getAttackBox();
			if(direction == 0) {
				int dirToTarget = GameMath.angle(Game.players[0].data[8] - r[0],
						Game.players[0].data[9] - r[1]);

				Projectile.spawn(null, 5, data[6], 9, 10, r[0], r[1], 0,
						0, dirToTarget, 13, attrs[8], this, false);
			} else {
				// Eight projectiles spaced 32 apart in angle, from 0 to 224.
				for(int i = 0; i < 8; i++) {
					Projectile.spawn(null, 5, data[6], 8, 10, r[0], r[1],
							0, 0, i * 32, 11, attrs[8], this, false);
				}
			}
		}
		if(isAnimationDone()) {
			setState((short) 2);
		}
	}

	public final void chooseAttack() {
		if(isAnimationDone()) {
			setState((short) 11);
		}
	}

	public final void startRecover() {
		if(isAnimationDone()) {
			setState((short) 11);
		}
	}

	public final void activate() {
		super.activate();
	}

	public final void loadState() {
		attrs = new int[39];
		// Copies spawn data into attrs; the array needs 39 slots because attrs[38] is used as a
		// counter.
		attrs[4] = attrs[5] = data[29];
		attrs[8] = data[22];
		attrs[9] = data[23];
		attrs[30] = data[31];
		attrs[31] = data[32];
		attrs[32] = data[33];
		attrs[33] = data[34];
		attrs[34] = data[38];
		attrs[35] = data[35];
		attrs[36] = data[36];
		attrs[37] = data[37];
		attrs[10] = data[30];

		super.setState((short) 0);
		super.loadState();
		data[15] = 0;
	}
}
