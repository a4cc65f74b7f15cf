/**
 * The strike a boss (Enemy) sends from the top of the view: it falls to the hero's place,
 * hits the heroes there with the boss's attack and then lets the boss leave its waiting state.
 */
public final class Effect extends Actor {

	public short targetX, targetY;
	public boolean active;
	public int elapsed;

	public final void loadState() {
		vars = new int[10];
		// Fall speed in px a frame, from params[16]; 12 when that is 0 or negative.
		vars[2] = params[16] > 0 ? params[16] : 12;
	}

	public final boolean updateMovement() {
		if (!active) {
			clearFlag(8);
			return true;
		}
		setFlag(8);
		elapsed++;
		params[9] += vars[2];
		// The last step is clamped onto targetY, and hits are only checked there, once.
		if (params[9] >= targetY) {
			params[9] = targetY;
			active = false;
			for (int i = 0; i < World.heroes.length; i++) {
				Actor h = World.heroes[i];
				if (h != null && MathUtil.pointInRect(targetX, targetY, h.hitBox())) {
					h.takeMeleeHit(this);
				}
			}
			for (int i = 0; i < World.actors.length; i++) {
				// Only Enemies whose vars[35] equals this effect's id react. Each gets a 16 px
				// marker around the landing point and state 16.
				if (World.actors[i] instanceof Enemy && World.actors[i].vars[35] == params[1]) {
					World.actors[i].markerRect = new short[] { (short) (targetX - 8), (short) (targetY - 8),
							(short) (targetX + 8), (short) (targetY + 8) };
					World.actors[i].markerFrame[0] = World.actors[i].markerFrame[1] = 0;
					World.actors[i].setState((short) 16);
				}
			}
		}
		return true;
	}
}
