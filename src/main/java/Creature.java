/*
 * Creature is a short-lived, time-driven sprite whose behaviour is chosen by kind. setup resets
 * the shared fields and seeds them per kind, update moves it and picks its animation frame from
 * wall-clock time since startTime, and paint draws it relative to GameLoop.camX and camY from
 * GameLoop.images. Call setup before update or paint, and set target afterwards for kinds that
 * read it, because setup clears it. Once done is true, or update finds the creature off screen,
 * paint draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class Creature {
  public static final int[] frameOffsetsA;
  public static final int[] frameOffsetsB;
  public static final int[] frameOffsetsC;
  public static final int[] frameOffsetsD;
  public static final int[] frameOffsetsE;

  static {
    frameOffsetsA = new int[] {0, 1, 1, 2, 0};
    frameOffsetsB = new int[] {0, 1, 1, 2, 2, 0, 0};
    frameOffsetsC = new int[] {0, 1, 1, 2, 2, 0, 0};
    frameOffsetsD = new int[] {1, 2, 2, 2, 2, 1, 1};
    frameOffsetsE = new int[] {1, 2, 2, 3, 4, 2, 1};
  }

  /**
   * Selects the setup, update and paint branch; kinds without a case are left idle by update or
   * skipped by paint.
   */
  public int kind;
  public int x;
  public int y;
  public int velocityX;
  /**
   * Reused per kind: the extra frame count for kinds 7, 8 and 19, the frame period in ms for kinds
   * 12 and 13, the vertical step for kind 18, and the height for oscillateHeight.
   */
  public int extra;
  /**
   * The animation clock. Kinds 2, 12 and 13 backdate it, and oscillateHeight restarts it at every
   * pause.
   */
  public long startTime;
  public boolean done;
  public boolean visible;
  public int frame;
  public boolean armed;
  /**
   * Only kind 11 allocates this, with six slots, and spawnChild fills it.
   */
  public Creature[] children;
  public int childCount;
  /**
   * Must hold at least six entries for randomizeDelays; paintStack reads indices 5 down to 1.
   */
  public int[] frameDelays;
  public Player target;

  public static long[] timestamps;

  public Creature() {
    // Every Creature shares this static array; only the first constructor allocates it.
    if (timestamps == null) {
      timestamps = new long[7];
    }
  }

  public final void setup(int type, int x, int y) {
    kind = type;
    this.x = x;
    this.y = y;
    startTime = System.currentTimeMillis();
    visible = true;
    done = false;
    target = null;
    childCount = 0;
    armed = false;
    // Kinds not listed here keep whatever extra, velocityX and children they had from earlier use.
    switch (kind) {
      case 7:
        extra = CMidlet.nextInt() % 8;
        break;
      case 8:
        armed = true;
        extra = CMidlet.nextInt() % 8;
        break;
      case 9:
      case 10:
        armed = true;
        break;
      case 11:
        children = new Creature[6];
        armed = true;
        break;
      case 20:
        // Starts the clock at the last recorded action, so kind 20 animates from that moment
        // rather than from setup.
        startTime = GameCanvas.lastActionTime;
        break;
      case 2:
        int f = CMidlet.nextInt() % 2;
        // A negative f is clamped to 0, so the backdating depends only on the second random term
        // plus at most one 400 ms step.
        if (f < 0) {
          f = 0;
        }
        startTime -= f * 400L + CMidlet.nextInt() % 400L;
        break;
      case 12:
      case 13:
        startTime -= CMidlet.nextInt() % 1000;
        // Used by update as the frame period in ms, so each instance of kind 12 or 13 animates at
        // its own speed.
        extra = 140 + CMidlet.nextInt() % 50;
        if (kind == 13)
          armed = true;
        break;
      case 18:
        this.x += CMidlet.nextInt() % 10 - 5;
        this.y += CMidlet.nextInt() % 16 - 8;
        velocityX = CMidlet.nextInt() % 4 - 2;
        extra = CMidlet.nextInt() % 6 - 3;
        break;
      case 19:
        extra = 2 + CMidlet.nextInt() % 3;
        this.x += CMidlet.nextInt() % 10 - 5;
        this.y += CMidlet.nextInt() % 20 - 10;
        break;
    }
  }

  /**
   * Requires a kind 11 creature with childCount below 6. It depends on spawnSpark adding the new
   * spark at sparks[sparkCount - 1], which is then stored as a child. Points below y spawn kind
   * 12, others kind 13.
   */
  public final void spawnChild() {
    int childX = x + CMidlet.nextInt() % 30 - 15;
    int childY = y + CMidlet.nextInt() % 20 - 10;
    if (childY > y)
      GameLoop.spawnSpark(12, childX, childY);
    else
      GameLoop.spawnSpark(13, childX, childY);
    children[childCount++] = GameLoop.sparks[GameLoop.sparkCount - 1];
  }

  /**
   * Moves one pixel per update: right when target.direction is 1, left for any other value.
   */
  private void stepTowardTarget() {
    if (target.direction == 1)
      x++;
    else
      x--;
  }

  public final void randomizeDelays() {
    for (int i = 0; i < 6; i++)
      frameDelays[i] = 100 + CMidlet.nextInt() % 50;
  }

  public final void update() {
    // Recomputed on every update, so paint skips creatures that left the margin around the screen.
    visible = inBounds(x - GameLoop.camX, y - GameLoop.camY);
    switch (kind) {
      case 1:
      case 2:
        // Elapsed time picks the frame, so frame rate does not affect speed. For example, 1700 ms
        // gives 1700/400 = 4, which ends the creature.
        frame = (int) ((System.currentTimeMillis() - startTime) / 400L) % 5;
        if (frame == 4)
          done = true;
        if (target != null)
          stepTowardTarget();
        y += frameOffsetsA[frame];
        break;
      case 19:
        // Frame runs from 0 to extra, so extra must stay below 5 to index frameOffsetsA. After
        // rising, this case falls into kind 3, which adds that kind's drift and its 2000 ms
        // timeout.
        frame = (int) ((System.currentTimeMillis() - startTime) / 400L) % (extra + 1);
        if (frame == extra)
          done = true;
        y -= 3 * frameOffsetsA[frame];
        // fall through
      case 3:
        if (GameLoop.frameCount % 3 == 0)
          y -= 3;
        if (System.currentTimeMillis() - startTime > 2000L)
          done = true;
        break;
      case 4:
        if (GameLoop.frameCount % 3 == 0)
          y -= 3;
        if (System.currentTimeMillis() - startTime > 1500L)
          done = true;
        break;
      case 5:
        frame = (int) ((System.currentTimeMillis() - startTime) / 200L) % 5;
        if (frame == 4)
          done = true;
        // Frame 3 is drawn with frame 2's offset and image, so the visible sequence holds for two
        // steps before ending at 4.
        if (frame == 3)
          frame--;
        y -= frameOffsetsB[frame];
        break;
      case 6:
        frame = (int) ((System.currentTimeMillis() - startTime) / 250L) % 7;
        if (frame == 6)
          done = true;
        if (frame == 5)
          frame--;
        y -= frameOffsetsC[frame];
        break;
      case 7:
      case 8:
        // The cycle lasts 5 + extra frames and the last one ends it. For extra = 3: frames 5 to 7
        // are drawn as frame 4, and done is set at frame 7.
        frame = (int) ((System.currentTimeMillis() - startTime) / 350L) % (5 + extra);
        if (frame == 5 + extra - 1)
          done = true;
        if (frame >= 5)
          frame = 4;
        y -= frameOffsetsD[frame];
        break;
      default:
        break;
      case 14:
        // Kind 14 only adjusts its height. Kind 18 reads target, which setup clears, so target must
        // be set before update.
        oscillateHeight();
        break;
      case 18:
        chase();
        break;
      case 12:
      case 13:
        // No done check here, so kinds 12 and 13 loop until something else ends them.
        frame = (int) ((System.currentTimeMillis() - startTime) / extra) % 5;
        break;
      case 15:
        frame = (int) ((System.currentTimeMillis() - startTime) / 270L) % (5 + extra);
        if (frame == 5 + extra - 1)
          done = true;
        if (frame >= 5)
          frame = 4;
        y -= frameOffsetsE[frame];
        break;
      case 20:
        frame = (int) ((System.currentTimeMillis() - startTime) / 450L) % 3;
        if (frame == 2)
          done = true;
        y -= frameOffsetsD[frame];
        break;
    }
  }

  public final void advanceFrameFast() {
    frame = (int) ((System.currentTimeMillis() - startTime) / 100L % 3L);
  }

  private void chase() {
    // Alternates two frames every 100 ms while drifting by velocityX and extra. It ends once
    // target is more than 50 px away on either axis, so target must not be null.
    frame = (int) ((System.currentTimeMillis() - startTime) / 100L) % 2;
    x += velocityX;
    y += extra;
    if (CMidlet.abs(target.posX - x) > 50 || CMidlet.abs(target.posY - y) > 50)
      done = true;
  }

  public final void oscillateHeight()
  {
    // velocityX is a mode: 0 pauses, positive rises, negative falls. After a 2000 ms pause, height
    // 0 starts rising and any other height starts falling.
    if (velocityX == 0) {
      if (System.currentTimeMillis() - startTime > 2000L) {
        if (extra == 0)
          velocityX = 1;
        else
          velocityX = -1;
        startTime = System.currentTimeMillis();
      }
    } else {
      if (velocityX > 0) {
        extra += 2;
        // Steps of 2 from 0 reach 58 after 29 calls, so the height is clamped to 57 and the pause
        // timer restarts. Falling clamps at 0 the same way.
        if (extra > 57) {
          extra = 57;
          velocityX = 0;
          startTime = System.currentTimeMillis();
        }
      } else {
        if (velocityX < 0) {
          extra -= 2;
          if (extra < 0) {
            extra = 0;
            velocityX = 0;
            startTime = System.currentTimeMillis();
          }
        }
      }
    }
  }

  /**
   * True while the height is below 19.
   */
  public final boolean isLow() {
    if (extra < 19)
      return true;
    return false;
  }

  public final void advanceFrameSlow() {
    frame = (int) ((System.currentTimeMillis() - startTime) / 160L) % 3;
  }

  public final void paint(Graphics graphics) {
    if (!visible || done)
      return;
    switch (kind) {
      case 1:
      case 2:
        paintWalk(graphics);
        break;
      case 3:
        paintLeft(graphics);
        break;
      case 4:
        paintRight(graphics);
        break;
      case 5:
        paintDrop(graphics);
        break;
      case 6:
        paintRise(graphics);
        break;
      case 7:
      case 8:
        paintSwing(graphics);
        break;
      case 9:
      case 10:
        paintShadow(graphics);
        break;
      case 11:
        paintIdle(graphics);
        break;
      case 12:
      case 13:
        paintHit(graphics);
        break;
      case 15:
        paintSpin(graphics);
        break;
      case 16:
        paintStack(graphics);
        break;
      default:
        break;
      case 18:
        paintBurst(graphics);
        break;
      case 19:
        paintPulse(graphics);
        break;
      case 25:
        paintEffect(graphics);
        break;
    }
  }

  public static void paintBanner(Graphics graphics) {
    // Alternates images 73 and 74 every 120 ms counted from GameCanvas.lastActionTime, at a fixed
    // screen position that ignores the camera.
    int delay = (int) ((System.currentTimeMillis() - GameCanvas.lastActionTime) / 120L) % 2;
    GameLoop.drawImageAt(graphics, GameLoop.images[73 + delay], 88, 200, 33);
  }

  public final void paintEffect(Graphics graphics) {
    GameLoop.drawImageAt(graphics, GameLoop.images[39 + frame], x - GameLoop.camX, y - GameLoop.camY,
        36);
  }

  private void paintBurst(Graphics graphics) {
    GameLoop.drawImageAt(graphics, GameLoop.images[108 + frame], x - GameLoop.camX, y - GameLoop.camY,
        3);
  }

  private void paintPulse(Graphics graphics) {
    GameLoop.drawImageAt(graphics, GameLoop.images[68 + frame], x - GameLoop.camX, y - GameLoop.camY,
        3);
  }

  public final void paintStack(Graphics graphics) {
    for (int i = 5; i > 0; i--) {
      // Each of rows 5 down to 1 blinks between images 90 and 91 on its own frameDelays period.
      // Rows sit 11 px apart, and frame is left holding row 1's value.
      frame = (int) ((System.currentTimeMillis() - startTime) / frameDelays[i]) % 2;
      GameLoop.drawImageAt(graphics, GameLoop.images[90 + frame],
          x - GameLoop.camX, y + i * 11 - GameLoop.camY + 5, 20);
    }
  }

  public final void paintPair(Graphics graphics) {
    // Even slots from 112 pair with the odd slots that paintPairOffset uses. For example, frame 1
    // draws images 114 and 115.
    GameLoop.drawImageAt(graphics, GameLoop.images[112 + frame * 2],
        x - GameLoop.camX, y - GameLoop.camY, 20);
  }

  public final void paintPairOffset(Graphics graphics) {
    GameLoop.drawImageAt(graphics, GameLoop.images[113 + frame * 2],
        x - GameLoop.camX + 20, y - GameLoop.camY + 20, 20);
  }

  public final void paintTail(Graphics graphics) {
    // Nothing is drawn below height 20; paintHead covers heights under 20 for image 92.
    if (extra >= 20) {
      GameLoop.drawImageAt(graphics, GameLoop.images[92],
          x - GameLoop.camX, y - GameLoop.camY + 2 + extra, 20);
      int trailY = extra - 14;
      // The do-while draws at least once. For extra = 45, trailY is 31, 21 and 11; at 1 the loop
      // stops. For extra = 20, only trailY 6 is drawn.
      do
        GameLoop.drawImageAt(graphics, GameLoop.images[94],
            x - GameLoop.camX + 18, y - GameLoop.camY + 16 + trailY, 20);
      while ((trailY -= 10) > 5);
    }
  }

  public final void paintHead(Graphics graphics) {
    if (extra < 20)
      GameLoop.drawImageAt(graphics, GameLoop.images[92],
          x - GameLoop.camX, y - GameLoop.camY + 2 + extra, 20);
    if (extra > 10) {
      // Grows one pixel per 3 of height above 10 and is capped at 5. For example, extra = 40 gives
      // 30/3 = 10, capped to 5.
      int rungOffset = (extra - 10) / 3;
      if (rungOffset > 5)
        rungOffset = 5;
      GameLoop.drawImageAt(graphics, GameLoop.images[94],
          x - GameLoop.camX + 18, y - GameLoop.camY + 16 + rungOffset, 20);
      // The second rung is drawn only while extra is at most 34.
      if (extra - 14 <= 20)
        GameLoop.drawImageAt(graphics, GameLoop.images[94],
            x - GameLoop.camX + 18, y - GameLoop.camY + 16 + (extra - 14), 20);
    }
    // Drawn last, so image 93 lies on top of the pieces above.
    GameLoop.drawImageAt(graphics, GameLoop.images[93],
        x - GameLoop.camX, y - GameLoop.camY, 20);
  }

  private void paintHit(Graphics graphics) {
    GameLoop.drawImageAt(graphics, GameLoop.images[76 + frame],
        x - GameLoop.camX, y - GameLoop.camY, 33);
  }

  private void paintIdle(Graphics graphics) {
    GameLoop.drawImageAt(graphics, GameLoop.images[75], x - GameLoop.camX,
        y - GameLoop.camY, 3);
  }

  private void paintShadow(Graphics graphics) {
    GameLoop.drawImageAt(graphics, GameLoop.images[157],
        x - GameLoop.camX, y - GameLoop.camY - 4, 6);
  }

  private void paintSwing(Graphics graphics) {
    GameLoop.drawImageAt(graphics, GameLoop.images[68 + frame], x - GameLoop.camX, y - GameLoop.camY,
        3);
  }

  private void paintSpin(Graphics graphics) {
    GameLoop.drawImageAt(graphics, GameLoop.images[68 + frame], x - GameLoop.camX, y - GameLoop.camY,
        3);
  }

  private void paintDrop(Graphics graphics) {
    GameLoop.drawImageAt(graphics, GameLoop.images[68 + frame], x - GameLoop.camX, y - GameLoop.camY,
        3);
  }

  private void paintRise(Graphics graphics) {
    GameLoop.drawImageAt(graphics, GameLoop.images[68 + frame], x - GameLoop.camX, y - GameLoop.camY,
        3);
  }

  private void paintLeft(Graphics graphics) {
    GameLoop.drawImageAt(graphics, GameLoop.images[110], x - GameLoop.camX, y - GameLoop.camY,
        3);
  }

  private void paintRight(Graphics graphics) {
    GameLoop.drawImageAt(graphics, GameLoop.images[111], x - GameLoop.camX, y - GameLoop.camY,
        3);
  }

  private void paintWalk(Graphics graphics) {
    GameLoop.drawImageAt(graphics, GameLoop.images[101 + frame], x - GameLoop.camX,
        y - GameLoop.camY, 3);
  }

  public static void applyBonus(Player fighter) {
    // Zero or negative damage leaves the fighter in place. Otherwise, direction 2 moves it right
    // by damage and any other direction moves it left.
    if (fighter.damage > 0) {
      if (fighter.direction == 2)
        fighter.moveRight(fighter.damage);
      else
        fighter.moveLeft(fighter.damage);
    }
  }

  // true when the screen-relative position lies within the drawing margin
  private static boolean inBounds(int x, int y) {
    // Bounds are exclusive: x from -57 to 233 and y from -68 to 276 count as visible.
    return x > -58 && x < 234 && y > -69 && y < 277;
  }
}
