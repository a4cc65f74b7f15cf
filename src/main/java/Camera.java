// カメラは移動するアクター、または単にスクロールする領域を定義する
// オブジェクトである。

public final class Camera extends Actor {

    /**
     * Top-left corner of the visible area and its size. setBounds fixes the size at 240 by 320,
     * and after that only setViewPosition moves the corner.
     */
    private static short viewX, viewY, viewWidth, viewHeight;
    /**
     * Whole-level rectangle as {left, top, right, bottom}. follow uses its edges when no zone is
     * set or when a zone does not keep an edge.
     */
    private static short[] defaultRect;
    /**
     * setViewPosition rewrites this one array in place, so a caller holding the result of
     * getViewRect sees each later move.
     */
    public static short[] viewRect;
    private static short[] targetRect;
    private static Actor target;
    /**
     * The Camera zone now steering the view, or null when the default area applies. Because the
     * field is static, at most one zone is in control at a time.
     */
    private static Camera camera;
    /**
     * Pixels the view moves per axis on each following step. The end of a pan replaces it with
     * that pan's speed.
     */
    private static int scrollSpeed = 10;
    private static boolean panning;
    /**
     * -1 marks that no pan target is set. lastX and lastY hold the view position from before the
     * latest pan step, so a step that leaves the view unmoved ends the pan.
     */
    private static short panTargetX = -1, panTargetY = -1, lastX = -1, lastY = -1;
    private static short panSpeed = 0;
    private static Actor panActor;
    private byte[] flags;

    /**
     * Resets the view to the origin with a fixed 240 by 320 size and allocates viewRect and
     * defaultRect. It has to run before setDefaultBounds, follow or setViewPosition use those
     * arrays. It also drops any controlling zone.
     */
    public static void setBounds(short x, short y, short width, short height) {

        // 表示可能な領域のデフォルト値を設定する

        viewX = 0;
        viewY = 0;
        viewWidth = 240;
        viewHeight = 320;

        viewRect = new short[4];

        viewRect[0] = viewX;
        viewRect[1] = viewY;
        viewRect[2] = (short) (viewX + viewWidth);
        viewRect[3] = (short) (viewY + viewHeight);

        defaultRect = new short[4];

        camera = null;
    }

    /**
     * The default area always starts at 0,0. A width of 800 and a height of 600 give the rectangle
     * {0, 0, 800, 600}.
     */
    public static void setDefaultBounds(int x, int y, int width, int height) {

        defaultRect[0] = 0;
        defaultRect[1] = 0;
        defaultRect[2] = (short) width;
        defaultRect[3] = (short) height;
    }

    /**
     * Makes zone the controlling zone (null restores the default area) and rebuilds targetRect
     * from it. With resetView the view jumps straight to its settled position instead of scrolling
     * there.
     */
    public static void follow(Camera zone, boolean resetView) {
        camera = zone;
        short[] r;
        byte[] keepEdge;

        if (zone == null) {
            r = defaultRect;
            keepEdge = new byte[]{1, 1, 1, 1};
        } else {
            r = camera.getBounds();
            keepEdge = camera.flags;
        }

        // Each edge of the zone is kept only if its flag is 1; otherwise the default edge is used.
        // The flag order differs from the rectangle order: flag 0 guards left, flag 2 top, flag 1
        // right and flag 3 bottom.
        short[] rect = {
            (keepEdge[0] == 1) ? r[0] : defaultRect[0],
            (keepEdge[2] == 1) ? r[1] : defaultRect[1],
            (keepEdge[1] == 1) ? r[2] : defaultRect[2],
            (keepEdge[3] == 1) ? r[3] : defaultRect[3],
        };

        if (camera != null) {
            // vars[25] and vars[26] widen the area on both sides. With vars[25] = 16, a zone from
            // 100 to 300 gives an area from 84 to 316.
            rect[0] -= camera.vars[25];
            rect[1] -= camera.vars[26];
            rect[2] += camera.vars[25];
            rect[3] += camera.vars[26];
        }

        targetRect = rect;

        if (resetView) {
            panStep(true);
        }
    }

    /**
     * Subtracting half of the 240 by 320 view turns the centre point into a top-left corner:
     * centerX 300 gives a view left edge of 180. lastX and lastY are cleared so the first step is
     * not taken as unmoved.
     */
    public static void startPan(Actor a, short centerX, short centerY, short speed) {

        panning = true;
        panActor = a;

        panTargetX = (short) (centerX - 120);
        panTargetY = (short) (centerY - 160);
        lastX = -1;
        lastY = -1;

        panSpeed = speed;
    }

    /**
     * Called once per update. While following a target with no pan running, it moves the view
     * toward the target and returns true on arrival. Otherwise it advances a pending pan and
     * returns true when the pan ends or when no pan is running.
     */
    public static boolean panStep(boolean resetView) {

        int a = 0, b = 0, c = 0, d = 0;
        int x = 0, y = 0;

        if (target != null && !panning)
        {
            x = a = viewX;
            y = b  = viewY;
            if (target != null) {
                c = target.params[8];
                d = target.params[9];
            }

            // The target's point is centred for every facing: for the 240-wide view, 240 / 10 * 5
            // and 240 / 2 both give 120.
            if (target != null) {
                switch (target.params[15]) {
                    case 0:
                        a = c - (viewWidth / 10) * 5;
                        b = d - (viewHeight / 2);
                        break;
                    case 1:

                        // 右方向
                        a = c - (viewWidth / 10) * 5;
                        b = d - (viewHeight / 2);
                        break;
                    case 2:

                        // 上方向
                        b = d - (viewHeight / 10) * 5;
                        a = c - (viewWidth / 2);
                        break;
                    case 3:

                        // 下方向
                        b = d - (viewHeight / 10) * 5;
                        a = c - (viewWidth / 2);
                        break;
                }
            }

            // カメラをエリアの端に折り返す時に自然な状態にする

            c = targetRect[0];
            d = targetRect[2] - targetRect[0];
            if (d <= viewWidth) {
                a = c + d / 2 - viewWidth / 2;
            } else if (a < c) {
                a = c;
            } else if (a + viewWidth > c + d) {
                a = c + d - viewWidth;
            }

            c = targetRect[1];
            d = targetRect[3] - targetRect[1];
            if (d <= viewHeight) {
                b = c + d / 2 - viewHeight / 2;
            } else if (b < c) {
                b = c;
            } else if (b + viewHeight > c + d) {
                b = c + d - viewHeight;
            }

            // The view closes in by at most scrollSpeed per call and never overshoots: x = 100, a
            // = 125 and speed 10 give 110, 120, then 125.
            if (resetView == false) {
                if (x > a) {
                    x -= scrollSpeed;
                    if (x < a) {
                        x = a;
                    }
                } else if (x < a) {
                    x += scrollSpeed;
                    if (x > a) {
                        x = a;
                    }
                }

                if (y > b) {
                    y -= scrollSpeed;
                    if (y < b) {
                        y = b;
                    }
                } else if (y < b) {
                    y += scrollSpeed;
                    if (y > b) {
                        y = b;
                    }
                }
            } else {
                x = a;
                y = b;
            }

            setViewPosition((short) x, (short) y);

            // Arrival is judged on the unclamped values, before setViewPosition may pull them back
            // to the map edges.
            if (x == a && y == b) {
                return true;
            }
            return false;
        }

        // パンニング（移動）が要求された

        if (!panning) {
            return true;
        }

        boolean done = false;
        x = viewX;
        y = viewY;

        // A view that has not moved since the last step cannot go further, for example when
        // clamping holds it at a map edge, so the pan ends where it is.
        if (x == lastX && y == lastY) {
            done = true;
        } else if (MathUtil.distance(panTargetX - x, panTargetY - y) < panSpeed) {
            done = true;
            x = panTargetX;
            y = panTargetY;
        } else {
            lastX = (short) x;
            lastY = (short) y;
            int angle;
            // Screen y grows downward, so the y difference is negated for the angle and negated
            // back on the y component.
            angle = MathUtil.angle(panTargetX - x, -(panTargetY - y));

            a = MathUtil.vectorX(panSpeed, angle);
            b = -MathUtil.vectorY(panSpeed, angle);

            x += a;
            y += b;
        }

        setViewPosition((short) x, (short) y);

        if (done) {
            // Finishing releases the actor waiting on the camera, and the pan's speed becomes the
            // following speed from then on.
            panActor.waitingForCamera = false;
            panTargetX = -1;
            panTargetY = -1;
            scrollSpeed = panSpeed;
            panSpeed = 0;
            panActor = null;
            panning = false;
        }

        return done;
    }

    /**
     * Clamps the corner to the tile map, first to at least 0 and then to at most map size minus
     * view size. On a map smaller than the view, the upper limit therefore wins.
     */
    public static void setViewPosition(short x, short y) {

        viewX = x;
        viewY = y;

        if (viewX < 0) {
            viewX = 0;
        }

        if (viewY < 0) {
            viewY = 0;
        }

        if (viewX > (short) (TileMap.getWidth() - viewWidth)) {
            viewX = (short) (TileMap.getWidth() - viewWidth);
        }

        if (viewY > (short) (TileMap.getHeight() - viewHeight)) {
            viewY = (short) (TileMap.getHeight() - viewHeight);
        }

        viewRect[0] = viewX;
        viewRect[1] = viewY;
        viewRect[2] = (short) (viewX + viewWidth);
        viewRect[3] = (short) (viewY + viewHeight);
    }

    public static int getViewX() {
        return viewX;
    }

    public static int getViewY() {
        return viewY;
    }

    public static short[] getViewRect() {
        return viewRect;
    }

    /**
     * Changes the followed actor, then lets the controlling zone release itself if the new target
     * lies outside it. With instant the view snaps into place and the method returns true;
     * otherwise the view scrolls over later panStep calls and it returns false.
     */
    public static boolean setTarget(Actor a, boolean instant) {

        if (a != target) {
            target = a;
        }

        if (camera != null) {
            camera.checkCondition();
        }

        if (instant) {
            panStep(true);
            return true;
        }
        return false;
    }

    public final void finish() {

        releaseTarget();
        setState((short) 3);
    }

    /**
     * Restores the default area and sets the exit switch; a negative vars[24] means there is no
     * switch.
     */
    private void releaseTarget() {

        follow(null, false);
        if (vars[24] >= 0) {
            World.switches[vars[24]] = 1;
        }
    }

    /**
     * vars[23] is the enter switch and vars[24] the exit switch, vars[25] and vars[26] are the
     * horizontal and vertical margins, and flags holds the edge flags that follow reads.
     */
    public final void loadState() {

        vars = new int[27];
        vars[23] = params[19];
        vars[24] = params[20];
        vars[25] = params[21];
        vars[26] = params[22];
        flags = new byte[4];
        flags[0] = (byte) params[17];
        flags[1] = (byte) params[18];
        flags[2] = (byte) params[15];
        flags[3] = (byte) params[16];
    }

    public final void updateAnimation() {
    }

    public final void setState(short state) {

        previousState = params[3];
        params[3] = state;
        ticks = 0;
        dirty = true;

        if (state == 8) {
            setSubState((short) 0);
            if (hasDeathEffect) {
                deathEffectTimer = 50;
                World.effectTimer = 10;
            }
        }

        this.lastState = state;

        lastPreviousState = previousState;
    }

    /**
     * A zone takes control only while a target exists and no zone holds the camera. Once the
     * target overlaps it, the zone enters state 1 and sets its enter switch unless vars[23] is
     * negative.
     */
    public final void updateAi() {

        if (target == null) {
            return;
        }

        if (camera != null) {
            return;
        }

        if (overlaps(target)) {
            follow(this, false);
            setState((short) 1);
            if (vars[23] >= 0) {
                World.switches[vars[23]] = 1;
            }
        }
    }

    /**
     * Runs through setTarget on the controlling zone. When the target's point leaves this zone's
     * bounds, control returns to the default area and the zone goes back to state 0, where
     * updateAi can take control again.
     */
    public final void checkCondition() {
        if (target != null) {
            short[] r = getBounds();
            if (MathUtil.pointInRect(target.params[8], target.params[9],
                r[0], r[1], r[2], r[3]) == false) {
                releaseTarget();
                setState((short) 0);
            }
        }
    }
}
