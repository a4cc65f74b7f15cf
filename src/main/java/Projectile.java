/*
 * Manages a fixed pool of 40 projectiles, each made of a stats array, a frame offset pair and an
 * owner. spawn fills slot nextFree and then moves nextFree to the next free slot above it. release
 * lowers nextFree to the freed slot when that slot is lower, so nextFree stays the lowest free
 * index, or 40 when the pool is full. updateAll moves each active projectile, tests it against
 * heroes and monsters by its flag bits, and ends it through advance, which frees it or first plays
 * a follow-up animation. drawProjectile and tickMarks read the same pool by slot.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile {

    /*
     * 0 pool slot (-1 when free), 1 finishing, 2 flags, 3 sprite, 4 animation,
     * 5 follow-up animation, 6/7 position, 8 speed, 9 acceleration,
     * 10/11 velocity, 12/13 velocity step, 14/15 angle, 16 attack value
     */
    public int[] stats = new int[18];

    /**
     * Set by spawn; release and clearPool set it back to null.
     */
    public Actor owner;

    /**
     * Frame state passed to advanceFrame each update. offset[0] is the frame drawn and the frame
     * used for the attack box, and both entries at zero count as stopped.
     */
    private short[] offset = new short[2];

    public static Projectile pool[] = new Projectile[40];

    /**
     * The value 40 means no slot is free, and spawn then returns null.
     */
    private static int nextFree = 0; // start of free list

    private static int activeCount = 0;    // missiles currently active

    static {
        for (int i = 0; i < 40; i++) {
            pool[i] = new Projectile();
            pool[i].stats[0] = -1;
        }

    }

    /**
     * Marks every slot free and resets both counters; stats entries other than slot 0 keep their
     * old values until the next spawn writes them.
     */
    public static void clearPool() {
        nextFree = 0;
        activeCount = 0;
        int i = 0;
        for (i = 0; i < 40; i++) {
            pool[i].stats[0] = -1;
            pool[i].owner = null;
        }
    }

    public static Projectile spawn(String name, int flags,
            int sprite, int animation, int followUpAnimation, int locatedX,
            int locatedY, int locatedXSub, int locatedYSub, int angle, int speed,
            int attackValue, Actor owner, boolean debugDraw) {

        Projectile proj = null;
        // A spawn is rejected with null for an angle outside 0 to 359, a full pool, or flag bit 2
        // when TileMap.getCell(1, x, y) at the start point is 0 or more.
        if (angle < 0 || angle >= 360) {
            return null;
        }

        if (nextFree == 40) {
            return null;
        } else if (((flags & 2) == 2)
                && TileMap.getCell((byte) 1, locatedX, locatedY) >= 0) {
            return null;
        }
        proj = pool[nextFree];
        proj.stats[0] = nextFree;
        proj.stats[1] = 0;
        proj.stats[2] = flags;
        proj.stats[3] = sprite;
        proj.stats[4] = animation;
        proj.stats[5] = followUpAnimation;
        // stats[14] starts at 0 while stats[15] holds the angle; only the homing branch writes
        // both. The velocity step starts at the zero vector, matching stats[9] = 0.
        proj.stats[14] = 0;
        proj.stats[15] = angle;
        proj.stats[6] = locatedX;
        proj.stats[7] = locatedY;
        proj.stats[8] = speed;
        proj.stats[9] = 0;

        proj.stats[12] = MathUtil.vectorX(0, 0);
        proj.stats[13] = MathUtil.vectorY(0, 0);
        proj.stats[10] = MathUtil.vectorX(speed, angle);
        proj.stats[11] = MathUtil.vectorY(speed, angle);
        proj.stats[16] = attackValue;
        proj.owner = owner;

        // find the next free slot
        nextFree++;
        // The scan starts above the slot just taken. Since that slot was the lowest free one, the
        // first free slot found is the new lowest, and running off the end leaves nextFree at 40.
        for (int i = nextFree; i < 40; i++) {
            if (pool[i].stats[0] < 0) {
                nextFree = i;
                break;
            }
            nextFree++;
        }
        activeCount++;

        return proj;
    }

    /**
     * A follow-up of -1 frees the slot at once. Otherwise the projectile plays the follow-up from
     * frame 0, marked finishing, and updateAll releases it on the first update where both offsets
     * are zero after advanceFrame.
     */
    private void advance() {
        if (this.stats[5] == -1) {
            release();
            return;
        }
        // advance state
        this.stats[4] = this.stats[5];
        this.offset[0] = this.offset[1] = 0;
        this.stats[1] = 1; /* finishing */
    }

    private void release() {
        // Keeps nextFree at the lowest free slot, so spawn reuses low slots first.
        if (this.stats[0] < nextFree) {
            nextFree = this.stats[0];
        }
        this.stats[0] = -1;
        this.owner = null;
        activeCount--;
    }

    private boolean isStopped() {
        return ((this.offset[0] == 0) && (this.offset[1] == 0));
    }

    public static void drawProjectile(Graphics g, int slot) {
        int sx, sy;
        // Only the slot range is checked here, not whether the slot is active.
        if ((slot < 0) || (slot >= pool.length)) {
            return;
        }
        Projectile p = pool[slot];

        sx = p.stats[6] - TileMap.scrollX;
        sy = p.stats[7] - TileMap.scrollY;

        // Frozen (0x400) and burned (0x800) projectiles draw a fixed piece of World.effectImage
        // instead of their sprite; for all others, bit 0x20 is passed as drawFrame's last
        // argument.
        if ((p.stats[2] & 0x400) == 0x400) {
            World.drawSprite(g, World.effectImage, 0, 0, 12, 15,
                    sx, sy, 0, 0);
            return;
        } else if ((p.stats[2] & 0x800) == 0x800) {
            World.drawSprite(g, World.effectImage, 12, 0, 13,
                    15, sx, sy, 0, 0);
            return;
        }

        World.sprites[p.stats[3]].drawFrame(g, p.stats[4], p.offset[0], sx, sy, (p.stats[2] & 0x20) == 0x20);

    }

    /**
     * Each active projectile is marked in TileMap under its slot index at its position, with
     * arguments 2 and 50.
     */
    public static void tickMarks() {
        int i = 0;

        for (i = 0; i < pool.length; i++) {
            if (pool[i].stats[0] >= 0) {
                TileMap.mark((short) i, (byte) 2,
                        (short) pool[i].stats[6],
                        (short) pool[i].stats[7], (short) 50);
            }
        }
    }

    public static void updateAll() {

        int i, j, accel;
        int sx, sy;
        boolean done;
        Projectile prj;
        int heading = 0;

        // The pass runs from slot 39 down to 0 and handles active slots only; releases during the
        // pass only lower nextFree.
        next: for (i = 40 - 1; i >= 0; i--) {
            done = false;
            if (pool[i].stats[0] >= 0) {
                prj = pool[i];
                World.sprites[prj.stats[3]].advanceFrame((short) prj.stats[4], prj.offset);
                if (prj.stats[1] == 1) // finishing
                {
                    if (prj.isStopped()) {
                        prj.release();
                    }
                    continue;
                }
                // frozen/burned projectile
                if (((prj.stats[2] & 0x400) == 0x400)
                        || ((prj.stats[2] & 0x800) == 0x800)) {
                    for (j = 0; j < World.heroes.length; j++) {
                        if (World.heroes[j] != null) {
                            short heroBox[] = World.heroes[j].hitBox();
                            // A frozen or burned projectile whose point lies in any hero's hit box
                            // applies status 5 to that hero and is freed at once. It skips the
                            // attack box and movement for this pass.
                            if (MathUtil.pointInRect(prj.stats[6], prj.stats[7],
                                    heroBox)) {
                                if ((prj.stats[2] & 0x400) == 0x400) {
                                    World.heroes[j].applyStatus(5);
                                }
                                if ((prj.stats[2] & 0x800) == 0x800) {
                                    World.heroes[j].applyStatus(5);
                                }
                                prj.release();
                                continue next;
                            }
                        }

                    }
                }

                boolean hasAttackBox = false;
                short[] attackBox = World.sprites[prj.stats[3]].getBox(
                        (byte) 2, prj.stats[4], prj.offset[0]);
                // An all-zero box for this frame means the sprite gives no attack box; the box is
                // then shifted to the projectile's world position.
                if ((attackBox[0] == 0) && (attackBox[1] == 0) && (attackBox[3] == 0)
                        && (attackBox[2] == 0)) {
                    hasAttackBox = false;
                } else {
                    hasAttackBox = true;
                }
                MathUtil.offsetBox(attackBox, prj.stats[6], prj.stats[7]);

                // melee: check collision with heroes
                if (((prj.stats[2] & 4) == 4) && hasAttackBox) {
                    // Every hero is tested, so one pass can hit several heroes. Bit 0x40 keeps the
                    // projectile going after an accepted hit.
                    for (j = 0; j < World.heroes.length; j++) {
                        if ((World.heroes[j] != null) && MathUtil.intersects(attackBox, World.heroes[j].hitBox())
                                && World.heroes[j].takeProjectileHit(prj)
                                && ((prj.stats[2] & 0x40) != 0x40)) {
                            done = true;
                        }
                    }
                }
                // aoe, aura: check collision with monsters
                if (((prj.stats[2] & 0x10) == 0x10)
                        || ((prj.stats[2] & 8) == 8)) {
                    // Stops at the first accepted hit unless 0x40 is set. Skips actors with flag
                    // 128 or 256 and those whose type lacks bit 1 in World.typeFlags.
                    for (j = 0; j < World.actorCount; j++) {
                        Actor mns;
                        if (((mns = World.actors[World.matchIndex[j]]) != null)
                                && !mns.hasFlag(128)
                                && !mns.hasFlag(256)
                                && ((World.typeFlags[mns.params[0]] & 1) == 1)
                                && !mns.hasFlag(128)
                                && MathUtil.intersects(attackBox, mns.hitBox())
                                && mns.takeProjectileHit(prj)
                                && ((prj.stats[2] & 0x40) != 0x40)) {
                            done = true;
                            break;
                        }
                    }
                }
                // A 0x40 projectile ends instead when its animation comes back to offsets zero.
                if (((prj.stats[2] & 0x40) == 0x40) && prj.isStopped()) {
                    done = true;
                }

                if (!done) {
                    // homing: turn toward the player
                    if ((prj.stats[2] & 0x100) == 0x100) {
                        // Velocity is reset each tick to the speed along the new heading, so any
                        // step added earlier is dropped, and the step is rebuilt from stats[9].
                        heading = MathUtil.angle(World.hero.params[8] - prj.stats[6],
                                World.hero.params[9] - prj.stats[7]);
                        prj.stats[14] = heading;
                        prj.stats[15] = heading;
                        accel = prj.stats[9];
                        int speed = prj.stats[8];
                        prj.stats[12] = MathUtil.vectorX(accel, heading);
                        prj.stats[13] = MathUtil.vectorY(accel, heading);
                        prj.stats[10] = MathUtil.vectorX(speed, heading);
                        prj.stats[11] = MathUtil.vectorY(speed, heading);
                    }
                    // continue moving toward target position
                    sx = prj.stats[6];
                    sy = prj.stats[7];
                    // Position moves by the velocity first, and the step is added afterwards, so
                    // the step first affects the next tick. For example, velocity 3 and step 1
                    // move 3, then 4.
                    sx += prj.stats[10];
                    sy += prj.stats[11];

                    prj.stats[10] += prj.stats[12];
                    prj.stats[11] += prj.stats[13];

                    // check boundaries
                    if (MathUtil.pointInRect(sx, sy,
                            Camera.viewRect[0], Camera.viewRect[1], Camera.viewRect[2] - 1,
                            Camera.viewRect[3] - 1)
                            && MathUtil.pointInRect(sx, sy,
                                    0, 0, TileMap.getWidth() - 1,
                                    TileMap.getHeight() - 1)) {
                        // Inside the view and the map, bit 1 keeps the projectile flying
                        // regardless of tiles. Bit 2 alone keeps it flying until
                        // TileMap.collisionAt is non-zero. With neither bit, it ends on its first
                        // move, and an ended projectile keeps its old position rather than sx, sy.
                        if (((prj.stats[2] & 1) != 1)
                                && (((prj.stats[2] & 2) != 2) || (TileMap.collisionAt(sx, sy) != 0))) {
                            prj.advance();
                        } else {
                            prj.stats[6] = sx;
                            prj.stats[7] = sy;
                        }
                    } else {
                        prj.advance();
                    }
                } else {
                    prj.advance();
                }
            }
        }
    }
}
