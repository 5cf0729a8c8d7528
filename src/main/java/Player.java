/*
 * Models one fighter, the player or an enemy, moving across a tile map whose columns are 90 pixels
 * wide and whose rows are 83 pixels tall. Each tick, update() regenerates energy and collects
 * pickups. It then runs the trap, hazard, stomp, debris and shot checks, applies gravity through
 * moveVertically, and finally either drifts in the air or drives the ground push-and-slide model
 * built from phase, speed and the per-update step held in damage. draw() is meant to follow
 * update(): it calls updateSprite to turn the current state into an index into GameLoop.images,
 * then layers powerup effects, hair, hat and boot sprites (taken from GameLoop.player's sprite
 * array) and a health display. Most inputs come from GameLoop's shared arrays and counters, and
 * the static training-screen painters move and draw GameLoop.player directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player {

    /**
     * Upgrade levels start at 1 and feed computeRate, computeForce and computeMaxHealth, so
     * changing one directly needs the matching compute call, as upgrade() makes.
     */
    public int rateLevel;
    public int forceLevel;
    public int healthLevel;

    public Player() {
        // The start time is taken nextInt() % 200 milliseconds away from the creation time instead
        // of exactly at it.
        startTime = System.currentTimeMillis() - CMidlet.nextInt() % 200;
        lastWalkTime = startTime;
        initDimensions();
        baseOffsetX = 12;
        direction = 2;
        // Direction 2 faces right and state 1 is the on-ground state, matching the checks in
        // update and updateSprite.
        state = 1;
        lastBobTime = System.currentTimeMillis();
        hairStyle = 2;
        // resetLevels also sets the static lives to 3, so constructing any fighter, enemy
        // included, resets the shared life count.
        resetLevels();
    }

    public void resetLevels() {
        rateLevel = 1;
        forceLevel = 1;
        healthLevel = 1;
        // At level 1 these give force 68000, rate 70, maxHealth 110 and energy 300.
        force = computeForce();
        rate = computeRate();
        maxHealth = computeMaxHealth();
        energy = computeMaxEnergy();
        health = maxHealth;
        lives = 3;
        score = 0;
    }

    /**
     * A new fighter with 3 points to spend.
     */
    public void resetStats() {
        resetLevels();
        score = 3;
    }

    /**
     * Axis 0 raises rate, axis 1 raises force, and axis 2 raises max health and refills health;
     * any other axis changes nothing. Nothing clamps the level, and delta may be negative.
     */
    public void upgrade(int axis, int delta) {
        if (axis == 0) { rateLevel += delta; rate = computeRate(); return; }
        if (axis == 1) { forceLevel += delta; force = computeForce(); return; }
        if (axis == 2) { healthLevel += delta; maxHealth = computeMaxHealth(); health = maxHealth; }
    }

    private int computeForce() {
        // Example: forceLevel 1 gives 64000 + 4000 = 68000; applyAcceleration divides by 5000, so
        // this force adds 13 to speed from rest. This class refreshes force only in upgrade,
        // resetLevels, resetPosition and resetState, so a flag set later by applyPowerup counts
        // from the next of those.
        return 64 * 1000 + forceLevel * 4 * 1000 + ((powerupFlags & 1) != 0 ? 5000 : 0);
    }

    private int computeRate() {
        return 60 + rateLevel * 10;
    }

    private int computeMaxHealth() {
        return 100 + healthLevel * 10;
    }

    private static int computeMaxEnergy() {
        return 200 + 100;
    }

    /**
     * Read by getDropSpeed: the launch speed is 10 for a step of 4 or less, 8 for a step up to 6,
     * and 6 above that.
     */
    public static int[] dropSpeeds = {10, 8, 6};
    /**
     * Fills a fresh 70-entry array from resources under the given path prefix, with every path
     * flag true. A failure is printed and leaves whatever entries were loaded; drawAccessories
     * reads these slots from GameLoop.player inside a try block.
     */
    public void loadSprites() {
        sprites = new Image[70];
        boolean[] path = new boolean[70];
        for (int i = 0; i < 70; i++) path[i] = true;
        try {
            CMidlet.loadImageRes(sprites, path, "/176/picsV", false);
            Thread.yield();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initDimensions() {
        spriteHeight = 60;
        spriteWidth = 32;
    }

    /**
     * Multiplies speed squared in applyAcceleration; with force 68000 the gain drops to zero at
     * speed 80, where 68000 - 10 * 6400 = 4000 and 4000 / 5000 is 0.
     */
    public static int dragFactor = 10;

    /**
     * Phase 0 is idle, 1 is pushing to the left and 2 is pushing to the right; tryLeftAttack and
     * tryRightAttack set it from input, and startAttack sets it from direction.
     */
    public int phase;
    private long startTime;

    public int posX;
    public int posY;
    public boolean dead;
    /**
     * Set on death and set again when the 1500 ms attackActive state ends while dead.
     */
    public long deathTime;
    private long attackStartTime;
    /**
     * Refreshed on every update spent in hazard contact; it also drives the 2500 ms after-effect
     * in updateInteractions.
     */
    public long lastHazardTime;
    public long stompTime;
    /**
     * Set on trap contact; for 1500 ms afterwards, updateInteractions keeps trapContact true.
     */
    public long stunTime;

    public int force;
    public int rate;
    /**
     * speed is the internal ground speed, held non-negative by applyAcceleration and levelling out
     * at 80 for level-1 force; damage is the pixel step per update that lookupDamage derives from
     * it.
     */
    public int speed;
    public int damage;

    /**
     * Direction 1 faces left and 2 faces right. velocityY is negative while rising and capped at
     * 10 when falling. State 1 is on the ground, 2 is rising and 3 is falling.
     */
    public int direction;
    public int velocityY;
    public int frame;
    public int state;

    public Image[] sprites;
    public static int spriteWidth;
    public static int spriteHeight;
    /**
     * These time the walk-step and idle-bob animation steps in updateSprite.
     */
    private long lastWalkTime;
    public long lastBobTime;

    /**
     * Input flags, cleared together by clearFlags; moveLeft and moveRight also drop the held key
     * when the fighter reaches a map edge.
     */
    public boolean rightPressed;
    public boolean leftPressed;
    /**
     * Set in update while the fighter slides with a nonzero step; it selects frame 52 and stops
     * applyLeftForce and applyRightForce from turning the fighter.
     */
    public boolean lockedFlag;
    public boolean attacking;

    /**
     * bounceSide records which push phase (1 or 2) was active when a type 2 or type 16 knock
     * arrived. hitTime is the GameLoop.frameCount of a type 2 knock, and updateSprite keeps
     * walking for 5 frames after it.
     */
    public int bounceSide;
    public boolean pendingHit;
    public boolean attackActive;
    public long lastTime;

    public Platform platform;

    /**
     * When this equals 1, moveLeft and moveRight do nothing; loseHealth stores unrecognised types
     * here, and clearHitState resets it to 0.
     */
    public int blockMoves;
    public Creature blockTarget;
    public boolean grabbed;

    public boolean hazardContact;
    public boolean shotContact;
    public boolean stompContact;
    public boolean trapContact;
    public int lastY;

    /**
     * Static, so shared by every fighter and by both training screens.
     */
    public static int idleFrame;
    public static long lastIdleTime;

    public static int idlePose;
    public static int lives;

    public int score;
    public int energy;

    /**
     * Flag bits 1, 2, 8 and 16 belong to pickup kinds 1, 2, 4 and 5; kind 3 heals instead.
     * powerupEnds holds expiry times in milliseconds indexed by kind - 1, with 0 meaning inactive.
     * In this class only clearPowerups clears the flags, so a flag outlives its expiry time.
     */
    public int powerupFlags;
    public long[] powerupEnds = new long[5];

    public int health;
    public int maxHealth;
    public int hitTime;
    public Creature hitTarget;

    private int walkStep;
    public int walkFrame;
    public int offsetX;
    public int offsetY;
    public int baseOffsetX;

    public int hairStyle;
    public int hatStyle;
    public int bootStyle;

    /**
     * bounceOffsets gives the leftward sprite shift for attack steps 0 to 2 when facing right;
     * walkIntervals gives milliseconds per walk step, shorter for bigger steps.
     */
    public static final int bounceOffsets[] = {10, 25, 40};
    public static final int walkIntervals[] = {300, 250, 200, 150};

    private int computeBobInterval() {
        // Example: full energy 300 gives 200 + 180000 / 300 = 800 ms per bob, and empty energy
        // gives 200 ms, so the idle bob quickens as energy drains.
        return 200 + 200 * energy * 3 / computeMaxEnergy();
    }

    private int computeWalkInterval() {
        // A step of 4 or less gives 300 ms, 5 to 6 gives 250, 7 to 8 gives 200, and 9 or more
        // gives 150.
        int n = 0;
        if (damage > 4) n++;
        if (damage > 6) n++;
        if (damage > 8) n++;
        return walkIntervals[n];
    }

    private void clearFlags() {
        leftPressed = false;
        rightPressed = false;
        attacking = false;
    }

    /**
     * Returns true at most once per 300 ms per fighter and restarts the window on each success; a
     * failed call leaves lastTime alone.
     */
    public boolean passesCooldown() {
        if (System.currentTimeMillis() - lastTime > 300L) {
            lastTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private void startAttack() {
        // Ignored while already active or dead; applyHitEffect relies on this by calling it before
        // it sets dead.
        if (attackActive || dead) return;
        attackStartTime = System.currentTimeMillis();
        attackActive = true;
        // Phase follows facing. Speed, inputs and every powerup are dropped for the 1500 ms that
        // update keeps attackActive.
        if (direction == 1) phase = 1;
        if (direction == 2) phase = 2;
        speed = 0;
        clearFlags();
        clearPowerups();
    }

    /**
     * Checks run in priority order: grabbed, pending hit, trap, attack, dead, then ground or air
     * state. The first match sets frame and returns, and only the ground branch advances walkStep
     * or walkFrame.
     */
    private void updateSprite() {
        offsetX = 0;
        offsetY = 0;
        int k = 0;
        if (grabbed) {
            frame = 105;
            return;
        }
        if (pendingHit && !attackActive) {
            // Alternates frames 155 and 156 every 200 ms of GameLoop.lastFireTime's age, shared by
            // all fighters.
            frame = 155 + CMidlet.abs((int) (System.currentTimeMillis() - GameLoop.lastFireTime) / 200 % 2);
            return;
        }
        // frames facing left are 12 entries further on
        if (direction == 1) k += 12;
        if (trapContact) {
            frame = 53 + k;
            return;
        }
        if (attackActive) {
            int dx = 0;
            // Example: 0 to 299 ms after attackStartTime is step 0, 300 to 599 is step 1, and 600
            // onward stays at step 2, giving frames 49 to 51.
            int step = (int) (System.currentTimeMillis() - attackStartTime) / 300;
            if (step >= 3) step = 2;
            else step %= 3;
            frame = 49 + step + k;
            if (direction == 2) {
                offsetX = -bounceOffsets[step];
                // Keeps the shifted sprite inside the map's left edge: posX 20 with offset -40
                // becomes 20 - (-20) + 12 = 52, so posX + offsetX is exactly baseOffsetX, 12.
                if (posX + offsetX < baseOffsetX) {
                    posX = posX - (offsetX + posX) + baseOffsetX;
                }
            }
            return;
        }
        if (dead) {
            frame = 51 + k;
            if (direction == 2) {
                offsetX = -bounceOffsets[2];
            }
            return;
        }
        if (state == 1) {
            if (lockedFlag) {
                frame = 52 + k;
                return;
            }
            // Walks while moving with a nonzero step, after a bounce, or within 5 frames of a type
            // 2 knock; otherwise it bobs on frames 42 and 43.
            if (speed != 0 && damage != 0 || bounceSide != 0
                    || GameLoop.frameCount - hitTime <= 5) {
                if (System.currentTimeMillis() - lastWalkTime > computeWalkInterval()) {
                    lastWalkTime = System.currentTimeMillis();
                    walkStep = (walkStep + 1) % 4;
                }
                // walkStep 0, 1, 2 and 3 map to frames 46, 47, 48 and 47.
                if (walkStep == 3) {
                    frame = 47 + k;
                    return;
                }
                frame = 46 + walkStep + k;
                return;
            }
            if (System.currentTimeMillis() - lastBobTime > computeBobInterval()) {
                walkFrame = (walkFrame + 1) % 2;
                lastBobTime = System.currentTimeMillis();
            }
            frame = 42 + walkFrame + k;
            return;
        }
        if (state == 2) {
            frame = 44 + k;
            return;
        }
        if (state == 3) {
            frame = 45 + k;
            return;
        }
        // Any other state falls back to frame 42 with no facing offset.
        frame = 42;
    }

    /**
     * Handles knocks by type. Types 1 and 8 push toward the sign of amount; type 8 pushes half the
     * distance, launches with that value and calls applyHitEffect(3). Example: type 8 with -25
     * moves left 12, launches at getDropSpeed(25) = 6 and costs 6 health.
     */
    public void loseHealth(int type, int amount, Player enemy) {
        if (type == 1 && amount < 0) {
            moveLeft(-amount);
            return;
        }
        if (type == 1) {
            moveRight(amount);
            return;
        }
        if (type == 8 && amount < 0) {
            moveLeft(-amount / 2);
            launchAwayBy(-amount);
            applyHitEffect(3, 0, null);
            return;
        }
        if (type == 8) {
            moveRight(amount / 2);
            launchAwayBy(amount);
            applyHitEffect(3, 0, null);
            return;
        }
        // Types 2 and 16 halve speed and record the push side; only type 2 stamps hitTime, and
        // type 16 raises dust only above speed 3.
        if (type == 2) {
            speed /= 2;
            if (phase == 1) {
                bounceSide = 1;
                hitTime = GameLoop.frameCount;
            }
            if (phase == 2) {
                bounceSide = 2;
                hitTime = GameLoop.frameCount;
            }
            GameCanvas.gameWorld.sparkDust(this);
            return;
        }
        if (type == 16) {
            speed /= 2;
            if (phase == 1) {
                bounceSide = 1;
            }
            if (phase == 2) {
                bounceSide = 2;
            }
            if (speed > 3) {
                GameCanvas.gameWorld.sparkDust(this);
            }
            return;
        }
        // Turns the fighter to face left for a positive amount and right for a negative one
        // (amount 0 keeps the facing), stops it and starts attackActive. If the player caused it,
        // the player gains 15 points, matching the popup.
        if (type == 4) {
            if (amount > 0) direction = 1;
            if (amount < 0) direction = 2;
            speed = 0;
            startAttack();
            if (enemy == GameLoop.player) {
                GameLoop.player.addScore(2);
                GameLoop.spawnPopup(2, GameLoop.player.posX, GameLoop.player.posY, "+15");
            }
            return;
        }
        // Any other type is stored in blockMoves.
        blockMoves = type;
    }

    /**
     * Example: rate 70 at speed 80 gives 5600.
     */
    public int computeDamage() {
        return rate * speed;
    }

    /**
     * Draws image 124 bottom-centred (anchor 33) at (88, 148) and the player in frame 66;
     * drawAccessories adds baseOffsetX itself, so passing -baseOffsetX cancels it.
     */
    public static void drawStrengthTraining(Graphics graphics) {
        Image image = GameLoop.images[124];
        GameLoop.drawImageAt(graphics, image, 88, 148, 33);
        GameLoop.player.posX = 88;
        GameLoop.player.posY = 198;
        GameLoop.player.frame = 66;
        GameLoop.drawImageAt(graphics, GameLoop.images[66], 88, 198, 33);
        GameLoop.player.drawAccessories(graphics, -GameLoop.player.baseOffsetX, 0);
    }

    private static long slowFrameDelay() {
        return 200L;
    }

    private static long fastFrameDelay() {
        return 120L;
    }

    public static void drawSpeedTraining(Graphics graphics) {
        // idleFrame and lastIdleTime are static and shared with drawStaminaTraining, which cycles
        // 0..2 instead.
        if (System.currentTimeMillis() - lastIdleTime > slowFrameDelay()) {
            lastIdleTime = System.currentTimeMillis();
            idleFrame = (idleFrame + 1) % 4;
        }
        int frameIndex = 0;
        // The same 46, 47, 48, 47 walk cycle as updateSprite, stepped every 200 ms.
        if (idleFrame == 3) frameIndex = 47;
        else frameIndex = 46 + idleFrame;
        GameLoop.player.frame = frameIndex;
        GameLoop.player.posX = baseX;
        GameLoop.player.posY = 136;
        Image image = GameLoop.images[frameIndex];
        // Anchor 36 is bottom-left, so posY + spriteHeight puts the sprite's top at posY.
        GameLoop.drawImageAt(graphics, image, GameLoop.player.posX, GameLoop.player.posY + spriteHeight, 36);
        GameLoop.player.drawAccessories(graphics, -GameLoop.player.baseOffsetX, 0);
    }

    public static void drawStaminaTraining(Graphics graphics) {
        if (System.currentTimeMillis() - lastIdleTime > fastFrameDelay()) {
            lastIdleTime = System.currentTimeMillis();
            idleFrame = (idleFrame + 1) % 3;
        }
        // Outside an active, unfinished session the player stands on frame 42; during it the
        // frames cycle 47, 45, 44 every 120 ms with overlay images 125 to 127.
        if (!GameLoop.trainingActive || GameLoop.trainingDone) {
            GameLoop.player.posX = 68;
            GameLoop.player.posY = 168;
            GameLoop.player.frame = 42;
            Image image = GameLoop.images[42];
            GameLoop.drawImageAt(graphics, image, 68, 168, 36);
            // Accessory offsets are measured from the sprite's top, while this image is
            // bottom-anchored at posY, so -spriteHeight lifts them by 60.
            GameLoop.player.drawAccessories(graphics, -GameLoop.player.baseOffsetX, -spriteHeight);
            return;
        }
        int customFrame = 5;
        if (idleFrame == 1) customFrame = 3;
        if (idleFrame == 2) customFrame = 2;
        GameLoop.player.posX = 68;
        GameLoop.player.posY = 168;
        GameLoop.player.frame = 42 + customFrame;
        if (GameLoop.images[GameLoop.player.frame] == null) {
            // Only prints a console message when that frame's image is missing; the draw below
            // still runs.
            System.out.println("Nedostaet " + GameLoop.player.frame);
        }
        Image image = GameLoop.images[GameLoop.player.frame];
        GameLoop.drawImageAt(graphics, image, 68, 168, 36);
        GameLoop.player.drawAccessories(graphics, -GameLoop.player.baseOffsetX, -spriteHeight);
        Image overlay = GameLoop.images[125 + idleFrame];
        GameLoop.drawImageAt(graphics, overlay, 68, 168, 36);
    }

    /**
     * Loops until the rolled hair, hat and boot triple matches neither GameLoop.player nor any of
     * the first enemyCount enemies; if this fighter is one of them, its own current look also
     * counts as taken.
     */
    public void randomizeAppearance() {
        int hair = CMidlet.nextInt() % 2 + 1;
        int hat = CMidlet.nextInt() % 3 + 1;
        int boot = CMidlet.nextInt() % 3 + 1;
        int retry = 1;
        // reroll until no other fighter wears the same combination
        while (retry == 1) {
            retry = 0;
            if (GameLoop.player.hairStyle == hair && GameLoop.player.bootStyle == boot
                    && GameLoop.player.hatStyle == hat) {
                retry = 1;
            }
            for (int enemyIdx = 0; enemyIdx < GameLoop.enemyCount; enemyIdx++) {
                if (GameLoop.enemies[enemyIdx].fighter.hairStyle == hair
                        && GameLoop.enemies[enemyIdx].fighter.bootStyle == boot
                        && GameLoop.enemies[enemyIdx].fighter.hatStyle == hat) {
                    retry = 1;
                }
            }
            if (retry == 1) {
                hair = CMidlet.nextInt() % 2;
                hat = CMidlet.nextInt() % 3;
                boot = CMidlet.nextInt() % 3;
            }
        }
        hairStyle = hair;
        bootStyle = boot;
        hatStyle = hat;
    }

    /**
     * Uses frame 42 plus the static idlePose without calling updateSprite, so the state-driven
     * frames are bypassed.
     */
    public void drawIdlePose(Graphics graphics) {
        frame = idlePose + 42;
        Image image = GameLoop.images[frame];
        GameLoop.drawImageAt(graphics, image, posX + baseOffsetX, posY + spriteHeight, 36);
        drawAccessories(graphics, 0, 0);
    }

    /**
     * x and y are screen coordinates. drawAccessories adds posX and posY back, so it gets their
     * difference from the world position plus the sprite offset. Only the player gets powerup
     * icons; every other fighter gets the small health bar.
     */
    public void draw(Graphics graphics, int x, int y) {
        updateSprite();
        drawPowerupEffects(graphics);
        if (GameLoop.images[frame] == null) {
            // A missing frame falls back to the image 12 entries earlier, the other-facing frame,
            // with x shifted right by that image's width.
            if (GameLoop.images[frame - 12] != null) {
                GameLoop.drawImageRegion(graphics, GameLoop.images[frame - 12],
                        x + baseOffsetX + offsetX + GameLoop.images[frame - 12].getWidth(),
                        y + spriteHeight + offsetY);
            }
        } else {
            Image image = GameLoop.images[frame];
            GameLoop.drawImageAt(graphics, image, x + baseOffsetX + offsetX, y + spriteHeight + offsetY, 36);
        }
        drawAccessories(graphics, x - posX + offsetX, y - posY + offsetY);
        if (this == GameLoop.player) {
            drawPowerupIcons(graphics);
        }
        if (this != GameLoop.player) {
            drawHud(graphics);
        }
    }

    public static final int baseX = 88 - ((Player) null).spriteWidth / 2 - 12;

    /**
     * For the player, draws a 60-pixel health bar from x 20 built from 5-pixel tiles of image 107.
     * Example: health 50 of 110 gives width 27, so tiles sit at 20 to 40 and the last one is
     * right-anchored (24) at 47, ending flush with the bar.
     */
    public void drawHud(Graphics graphics) {
        if (this == GameLoop.player) {
            Image image = GameLoop.images[106];
            GameLoop.drawImageAt(graphics, image, 4, 5, 20);
            int width = 60 * health / maxHealth;
            for (int k = 0; k < width; k += 5) {
                if (k + 5 > width) {
                    image = GameLoop.images[107];
                    GameLoop.drawImageAt(graphics, image, 20 + width, 8, 24);
                } else {
                    image = GameLoop.images[107];
                    GameLoop.drawImageAt(graphics, image, 20 + k, 8, 20);
                }
            }

            graphics.setColor(0);
            graphics.drawRect(20, 8, width, 8);
            GameLoop.hudLabel.draw(graphics, 0, 0);
            graphics.setColor(65280);
            // Full energy 300 fills 60 px, from 106 to 166; each tile is right-anchored at 166 -
            // k, and the final partial one is left-anchored at 166 - width.
            width = 60 * energy / computeMaxEnergy();
            for (int k = 0; k < width; k += 5) {
                if (166 - k - 5 < 166 - width) {
                    image = GameLoop.images[154];
                    GameLoop.drawImageAt(graphics, image, 166 - width, 8, 20);
                } else {
                    image = GameLoop.images[154];
                    GameLoop.drawImageAt(graphics, image, 166 - k, 8, 24);
                }
            }

            // The label appears below 180, the amount consumeEnergy charges for launchAway.
            if (energy < 180) {
                CMidlet.drawStringImage(graphics, "\u0443\u0441\u0442\u0430\u043b\u0430", 166 - width - 4, 8, 24);
            }
            graphics.setColor(0);
            graphics.drawRect(166 - width, 8, width, 8);
            return;
        }
        // Enemies get a 30-pixel bar of tiles above the head, in world coordinates shifted by the
        // camera, with no outline.
        int width = 30 * health / maxHealth;
        for (int j = 0; j < width; j += 5) {
            Image image = GameLoop.images[107];
            GameLoop.drawImageAt(graphics, image, posX + 8 + j - GameLoop.camX, posY - 8 - GameLoop.camY, 20);
        }

    }

    /**
     * Health above the maximum becomes score at 20 per point: health 100 of 110 plus 20 caps at
     * 110 and adds 200.
     */
    private void gainHealth(int amount) {
        health += amount;
        if (health > computeMaxHealth()) {
            score += (health - computeMaxHealth()) * 20;
            health = computeMaxHealth();
        }
    }

    /**
     * Icons start at x 6 and step 20 px per running powerup, skipping index 2, the instant heal.
     */
    public void drawPowerupIcons(Graphics graphics) {
        int x = 3;
        for (int i = 0; i < 5; i++) {
            if (System.currentTimeMillis() >= powerupEnds[i] || i == 2) {
                continue;
            }
            Image icon = Pickup.iconFor(i);
            GameLoop.drawImageAt(graphics, icon, 3 + x, 205, 36);
            x += 20;
        }

    }

    private void drawPowerupEffects(Graphics graphics) {
        long nowMs = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            if (nowMs >= powerupEnds[i] || i == 2) {
                continue;
            }
            Pickup.draw(graphics, this, i);
        }
    }

    /**
     * Starts phase 1 from idle when left is held, and keeps it while speed is above zero, so a
     * push continues after the key is released until the fighter stops.
     */
    private boolean tryLeftAttack() {
        if (phase == 0 && leftPressed) {
            phase = 1;
            return true;
        }
        if (phase == 1 && speed > 0) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of tryLeftAttack for phase 2 and the right key.
     */
    private boolean tryRightAttack() {
        if (phase == 0 && rightPressed) {
            phase = 2;
            return true;
        }
        if (phase == 2 && speed > 0) {
            return true;
        }
        return false;
    }

    /**
     * Acts only once speed is zero: it returns to idle unless a bounce was recorded on that side
     * and its key is still held.
     */
    private void resetPhase() {
        if (phase == 0 || speed != 0) {
            return;
        }
        if (bounceSide == 0) {
            phase = 0;
        }
        if (bounceSide == 1 && !leftPressed) {
            phase = 0;
        }
        if (bounceSide == 2 && !rightPressed) {
            phase = 0;
        }
    }

    public void clearHitState() {
        bounceSide = 0;
        blockMoves = 0;
    }

    /**
     * Only raises sparks: pressing against the current push gives sparkLand every second frame,
     * otherwise sparkJumpOver comes every fifth frame.
     */
    private void attemptStrike() {
        if (phase == 1 && rightPressed) {
            if (GameLoop.frameCount % 2 == 0) GameCanvas.gameWorld.sparkLand(this);
            return;
        }
        if (phase == 2 && leftPressed) {
            if (GameLoop.frameCount % 2 == 0) GameCanvas.gameWorld.sparkLand(this);
            return;
        }
        if (GameLoop.frameCount % 5 == 0) GameCanvas.gameWorld.sparkJumpOver(this);
    }

    /**
     * Takes the first debris whose y is within 20 px of the feet and whose span from x - 10 to x +
     * 130 overlaps the sprite; a match calls Creature.applyBonus on this fighter on every update
     * it persists.
     */
    private void findHitTarget() {
        hitTarget = null;
        for (int i = 0; i < GameLoop.debrisCount; i++) {
            if (CMidlet.abs(posY + spriteHeight - GameLoop.debris[i].y) >= 20
                    || posX + spriteWidth <= GameLoop.debris[i].x - 10
                    || posX >= GameLoop.debris[i].x + 110 + 20) {
                continue;
            }
            hitTarget = GameLoop.debris[i];
            break;
        }
        if (hitTarget != null) {
            Creature.applyBonus(this);
        }
    }

    /**
     * Health cost by type: 1 and 3 cost 6, 2 and 4 cost 1, 5 costs 30, 6 costs 12, 7 costs 20, 8
     * costs twice amount, 9 costs half the current step, and 10 costs 2 only on the ground. Types
     * 7 and 8 give the player 15 points when the player caused them, and a kill gives 35 more.
     */
    public void applyHitEffect(int type, int amount, Player enemy) {
        if (type == 1) health -= 6;
        if (type == 2) health -= 1;
        if (type == 3) health -= 6;
        if (type == 4) health -= 1;
        if (type == 5) health -= 30;
        if (type == 6) health -= 12;
        if (type == 10 && state == 1) health -= 2;
        if (type == 7) {
            health -= 20;
            if (enemy == GameLoop.player) GameLoop.player.addScore(2);
        }
        if (type == 8) {
            health -= amount * 2;
            if (enemy == GameLoop.player) GameLoop.player.addScore(2);
        }
        if (type == 9) health -= damage / 2;
        if (health <= 0 && !dead) {
            if (this == GameLoop.player) CMidlet.PlaySound(4);
            if (enemy == GameLoop.player) GameLoop.player.addScore(3);
            // startAttack returns early once dead, so it has to run before dead is set.
            startAttack();
            dead = true;
            deathTime = System.currentTimeMillis();
        }
    }

    /**
     * Checks the centre of the drawn sprite (posX + half width + baseOffsetX) against a 50-px-wide
     * zone around each hazard, within 50 px vertically of the feet.
     */
    private void checkHazardCollision() {
        hazardContact = false;
        for (int i = 0; i < GameLoop.hazardCount; i++) {
            if (CMidlet.abs(posY + spriteHeight - GameLoop.hazards[i].y) >= 50) continue;
            if (posX + spriteWidth / 2 + baseOffsetX <= GameLoop.hazards[i].x - 25) continue;
            if (posX + spriteWidth / 2 + baseOffsetX >= GameLoop.hazards[i].x + 25) continue;
            hazardContact = true;
            // A hit lands only after more than 300 ms without contact, because lastHazardTime is
            // refreshed on every contact update, hit or not.
            if (System.currentTimeMillis() - lastHazardTime > 300L) applyHitEffect(1, 0, null);
            lastHazardTime = System.currentTimeMillis();
            return;
        }

    }

    /**
     * A trap counts within 40 px vertically of posY and 30 px horizontally of the sprite centre;
     * the first match wins.
     */
    private void checkTrapCollision() {
        trapContact = false;
        for (int i = 0; i < GameLoop.flyerCount; i++) {
            if (CMidlet.abs(posY - GameLoop.flyers[i].y) >= 40) continue;
            if (CMidlet.abs(posX + spriteWidth / 2 + baseOffsetX - GameLoop.flyers[i].x) >= 30) continue;
            trapContact = true;
            return;
        }

    }

    private void checkShotCollision() {
        shotContact = false;
        for (int i = 0; i < GameLoop.shotCount; i++) {
            if (CMidlet.abs(posY - GameLoop.shots[i].y) >= 40) continue;
            if (CMidlet.abs(posX + spriteWidth / 2 + baseOffsetX - GameLoop.shots[i].x) >= 30) continue;
            shotContact = true;
            // Remembers the shot for updateInteractions and exitGrabState.
            blockTarget = GameLoop.shots[i];
            return;
        }

    }

    private void checkStompCollision() {
        stompContact = false;
        for (int i = 0; i < GameLoop.effectCount; i++) {
            if (CMidlet.abs(posY - GameLoop.effects[i].y) >= 40) continue;
            // The centre is compared with the effect's x + 10, within 20 px.
            if (CMidlet.abs((posX + spriteWidth / 2 + baseOffsetX) - GameLoop.effects[i].x - 10) >= 20) continue;
            stompContact = true;
            return;
        }

    }

    /**
     * Returns true when update should skip movement this tick: on a new trap hit, and when a shot
     * that is not low pushes the fighter. Trap and stun run first, then hazards, stomp, debris and
     * shots; a fresh stomp returns false early, skipping the debris and shot checks.
     */
    private boolean updateInteractions() {
        // Powerup 4 (flag 8) keeps the traps (flyers) off and lets go of a contact left from a stun.
        if ((powerupFlags & 8) == 0) {
            checkTrapCollision();
        } else {
            trapContact = false;
        }
        if (trapContact) {
            stunTime = System.currentTimeMillis();
            lockedFlag = false;
            speed = 0;
            GameLoop.spawnSparkOwned(18, posX, posY, this);
            if (direction == 1) {
                loseHealth(8, 25, null);
            } else {
                loseHealth(8, -25, null);
            }
            return true;
        }
        // During the 1500 ms stun, a fighter off the ground drifts 2 px against its facing, and
        // each update has about a 1 in 7 chance of a spark and a cost of 1 health.
        if (System.currentTimeMillis() - stunTime < 1500L) {
            trapContact = true;
            if (direction == 1 && state != 1) moveRight(2);
            if (direction == 2 && state != 1) moveLeft(2);
            int d = CMidlet.nextInt() % 7;
            if (d == 0) {
                GameLoop.spawnSparkOwned(18, posX + spriteWidth / 2, posY + spriteHeight / 2, this);
                applyHitEffect(4, 0, null);
            }
        }
        checkHazardCollision();
        // For 2500 ms after the last hazard contact, about one update in ten costs 1 health, with
        // a spark and a sound.
        if (hazardContact || System.currentTimeMillis() - lastHazardTime < 2500L) {
            int d = CMidlet.nextInt() % 10;
            if (d == 0) {
                GameLoop.spawnSparkOwned(19, posX + spriteWidth / 2, posY + spriteHeight / 2, this);
                applyHitEffect(2, 0, null);
                CMidlet.PlaySound(3);
            }
        }
        // stompContact stays latched for 1500 ms from stompTime, so a stomp costs 12 health at
        // most once in that window.
        if (System.currentTimeMillis() - stompTime > 1500L) {
            stompContact = false;
        }
        if (!stompContact) {
            checkStompCollision();
            if (stompContact) {
                stompTime = System.currentTimeMillis();
                GameCanvas.gameWorld.sparkSmoke(this);
                applyHitEffect(6, 0, null);
                CMidlet.PlaySound(3);
                return false;
            }
        }
        findHitTarget();
        checkShotCollision();
        if (shotContact) {
            if (!blockTarget.isLow()) {
                loseHealth(16, 1, null);
                return true;
            }
            // A low shot grabs the fighter only within 15 px horizontally and while its velocityX
            // is positive.
            if (CMidlet.abs(posX + baseOffsetX - blockTarget.x) < 15) {
                if (blockTarget.velocityX > 0) {
                    enterGrabState();
                }
            }
        }
        return false;
    }

    /**
     * While grabbed, update skips everything but exitGrabState.
     */
    private void enterGrabState() {
        grabbed = true;
        applyHitEffect(5, 0, null);
        CMidlet.PlaySound(3);
    }

    private void exitGrabState() {
        // Release happens only once the remembered shot has both velocityX and extra at 0.
        if (blockTarget.velocityX != 0 || blockTarget.extra != 0) {
            return;
        }
        grabbed = false;
    }

    /**
     * Restarts that kind's timer even if it is already running, shows the popup, adds 10 points
     * and sets the kind's flag bit.
     */
    private void applyPowerup(Pickup pickup) {
        int kind = pickup.kind - 1;
        powerupEnds[kind] = System.currentTimeMillis() + Pickup.duration();
        GameLoop.spawnPopup(2, pickup.x, pickup.y, "+10");
        switch (pickup.kind) {
            case 1:
                if ((powerupFlags & 1) == 0) powerupFlags |= 1;
                break;
            case 2:
                if ((powerupFlags & 2) == 0) powerupFlags |= 2;
                break;
            case 3:
                gainHealth(20);
                break;
            case 4:
                if ((powerupFlags & 8) == 0) powerupFlags |= 8;
                break;
            case 5:
                if ((powerupFlags & 16) == 0) powerupFlags |= 16;
                break;
            default:
                break;
        }
        addScore(1);
        CMidlet.PlaySound(1);
    }

    /**
     * Called from startAttack, resetPosition and resetState.
     */
    private void clearPowerups() {
        for (int i = 0; i < 5; i++) powerupEnds[i] = 0L;
        powerupFlags = 0;
    }

    /**
     * Every pickup in range is collected in the same pass, comparing the sprite centre (without
     * baseOffsetX) with the pickup's centre at x + 10, y + 10, within 20 px on each axis.
     */
    private void collectPickups() {
        for (int i = 0; i < GameLoop.pickupCount; i++) {
            Pickup pickup = GameLoop.pickups[i];
            // A pickup can't be taken until frameCount passes its readyFrame.
            if (GameLoop.frameCount <= pickup.readyFrame) continue;
            if (CMidlet.abs(posX + spriteWidth / 2 - (pickup.x + 10)) >= 20) continue;
            if (CMidlet.abs(posY + spriteHeight / 2 - (pickup.y + 10)) >= 20) continue;
            pickup.collect();
            applyPowerup(pickup);
        }

    }

    /**
     * Works on the ground only: it compares posY / 83 with each block's row, and the sprite span
     * with the block's columns times 90; the first overlapping block other than the current
     * platform becomes platform.
     */
    private void updateTarget() {
        if (state != 1) {
            return;
        }
        for (int i = 0; i < Enemy.count; i++) {
            if (posY / 83 != Enemy.blocks[i].row) continue;
            if (posX + spriteWidth <= Enemy.blocks[i].column * 90) continue;
            if (posX >= (Enemy.blocks[i].column + Enemy.blocks[i].span) * 90) continue;
            if (platform == Enemy.blocks[i]) continue;
            platform = Enemy.blocks[i];
            return;
        }

    }

    /**
     * Points count only while GameLoop.gameState is 1: type 1 adds 10, type 2 adds 15 and type 3
     * adds 35. The player's HUD label then shows the new total.
     */
    private void addScore(int type) {
        if (GameLoop.gameState != 1) return;
        switch (type) {
            case 1: score += 10; break;
            case 2: score += 15; break;
            case 3: score += 35; break;
            default: break;
        }
        if (this == GameLoop.player) GameLoop.hudLabel.text = "" + score;
    }

    private void regenEnergy() {
        energy += 3;
        // 300 equals computeMaxEnergy. At +3 per update, an empty bar refills in 100 updates.
        if (energy > 300) energy = 300;
    }

    /**
     * A fall below the map (posY past mapHeight * 83) kills the fighter with a sound and a spark.
     * Dead fighters skip energy, pickups and interactions but still fall.
     */
    public void update() {
        if (posY > GameLoop.mapHeight * 83 && !dead) {
            CMidlet.PlaySound(2);
            dead = true;
            GameLoop.spawnSpark(4, posX, posY);
        }
        updateTarget();
        if (!dead) {
            regenEnergy();
            collectPickups();
            if (lockedFlag && velocityY == 0) {
                attemptStrike();
            }
            if (grabbed) {
                exitGrabState();
                return;
            }
            if (updateInteractions()) {
                return;
            }
        }
        pendingHit = false;
        int oldVelocityY = velocityY;
        moveVertically();
        // At the top of a jump, gravity brings velocityY from -1 to 0; forcing it to 1 marks the
        // fighter as falling (state 3), where 0 would take the ground branch below.
        if (oldVelocityY < 0 && velocityY == 0) velocityY = 1;
        if (velocityY > 0) {
            state = 3;
            // Holding attack while falling sets pendingHit, shown as frames 155 and 156; it is
            // cleared at the start of each physics step.
            if (attacking) pendingHit = true;
        }
        if (velocityY < 0) {
            state = 2;
            lastY = posY;
        }
        if (attackActive) {
            // attackActive lasts 1500 ms and freezes horizontal control; a dead fighter's
            // deathTime restarts when it ends.
            if (System.currentTimeMillis() - attackStartTime > 1500L) {
                attackActive = false;
                if (dead) deathTime = System.currentTimeMillis();
            }
            return;
        }
        if (dead) return;
        // In the air the fighter keeps accelerating with a tenth of its force and moves by the
        // step in its facing direction.
        if (velocityY != 0) {
            if (direction == 2) {
                applyAcceleration(force / 10);
                moveRight(damage);
            }
            if (direction == 1) {
                applyAcceleration(force / 10);
                moveLeft(damage);
            }
            return;
        }
        state = 1;
        if (tryLeftAttack()) applyLeftForce();
        if (tryRightAttack()) applyRightForce();
        resetPhase();
        lockedFlag = false;
        // Sliding brakes with force / 8, or with the full force when the opposite key is held:
        // 8500 or 68000 at level 1. A nonzero step then sets lockedFlag and keeps the fighter
        // moving the way it faces.
        if (speed > 0 && phase == 2 && !rightPressed || phase == 1 && !leftPressed) {
            int accel = -force / 8;
            if (phase == 2 && leftPressed) accel = -force;
            if (phase == 1 && rightPressed) accel = -force;
            applyAcceleration(accel);
            if (damage != 0) {
                lockedFlag = true;
                if (direction == 1) moveLeft(damage);
                else moveRight(damage);
            }
        }
    }

    /**
     * The player always qualifies; any other fighter qualifies only above 50 health.
     */
    private boolean canDropCoin() {
        if (this == GameLoop.player) return true;
        if (health > 50) return true;
        return false;
    }

    /**
     * With the attack key held, a landing more than 150 px below lastY calls GameLoop.markHit when
     * canDropCoin allows it; lastY is then reset to the landing height.
     */
    private void checkFallDamage() {
        if (attacking) {
            int drop = posY - lastY;
            if (drop > 150) {
                if (canDropCoin()) GameLoop.markHit();
            }
        }
        lastY = posY;
    }

    /**
     * Two probes, 5 px in from each side at the feet, detect ground, and landing from a fall
     * zeroes speed and the step. When the next fall step would enter solid ground (probes 3 px
     * in), velocityY drops by one and the check repeats until the step fits; the recursion ends at
     * 0 because the second test needs velocityY above 0.
     */
    private void moveVertically() {
        if ((GameLoop.solidAt(posX + 5, posY + spriteHeight) == 1
                || GameLoop.solidAt(posX + spriteWidth - 5, posY + spriteHeight) == 1)
                && velocityY >= 0) {
            if (velocityY > 0) {
                speed = 0;
                if (this == GameLoop.player) checkFallDamage();
            }
            velocityY = 0;
            damage = 0;
            return;
        }
        if ((GameLoop.solidAt(posX + 3, posY + spriteHeight + velocityY) == 1
                || GameLoop.solidAt(posX + spriteWidth - 3, posY + spriteHeight + velocityY) == 1)
                && velocityY > 0) {
            velocityY--;
            moveVertically();
            return;
        }
        // Gravity adds 1 every second frame, up to 10 px per update.
        if (GameLoop.frameCount % 2 == 0) velocityY++;
        if (velocityY > 10) velocityY = 10;
        posY += velocityY;
    }

    // pairs of (speed threshold, step); the step before the first threshold not below the speed is used
    public static final int speedSteps[] = {
        -1, 0, 15, 2, 20, 3, 40, 5, 55, 6, 66, 8, 74, 10, 10000, 12};

    /**
     * Example: speed 18 passes thresholds -1 and 15, stops at 20 and returns 2; speed 0 stops at
     * 15 and returns 0; speed 80 stops at 10000 and returns 10. For non-negative speeds the -1
     * entry makes the loop advance at least once, so i - 1 is at least 1.
     */
    private static int lookupDamage(int velocity) {
        int i;
        for (i = 0; speedSteps[i] < velocity; i += 2) {
        }
        return speedSteps[i - 1];
    }

    /**
     * Speed changes only every fourth frame, or every second frame when braking, by (force -
     * dragFactor * speed * speed) / 5000, truncated. Example with force 68000 from rest: 0, 13,
     * 26, 38. A braking speed below 5 stops outright, and the step is refreshed on every call.
     */
    private void applyAcceleration(int force) {
        if (GameLoop.frameCount % 4 == 0 || force < 0 && GameLoop.frameCount % 2 == 0) {
            int delta = force - dragFactor * speed * speed;
            speed += delta / 5000;
        }
        if (force < 0 && speed < 5) speed = 0;
        if (speed < 0) speed = 0;
        damage = lookupDamage(speed);
    }

    /**
     * While facing right, the first call only turns (unless lockedFlag holds the facing), and
     * movement starts on the next update. A held key accelerates; otherwise the fighter brakes at
     * force / 8.
     */
    private void applyLeftForce() {
        if (direction == 2) {
            if (!lockedFlag) direction = 1;
            return;
        }
        if (leftPressed) applyAcceleration(force);
        else applyAcceleration(-force / 8);
        moveLeft(damage);
    }

    private void applyRightForce() {
        if (direction == 1) {
            if (!lockedFlag) direction = 2;
            return;
        }
        if (rightPressed) applyAcceleration(force);
        else applyAcceleration(-force / 8);
        moveRight(damage);
    }

    /**
     * Reaching a map edge with a step above 5 starts attackActive, costs half the step as health
     * (type 9) and plays a sound for the player.
     */
    private void handleCrash(int damage) {
        if (damage > 5) {
            startAttack();
            GameCanvas.gameWorld.hitSparkAt(this);
            applyHitEffect(9, 0, null);
            if (this == GameLoop.player) CMidlet.PlaySound(6);
        }
    }

    /**
     * Ignored when blockMoves is 1 or dx is 0. Reaching x 0, by clamping or exactly, stops the
     * fighter and releases left.
     */
    public void moveLeft(int dx) {
        if (blockMoves == 1) return;
        if (dx == 0) return;
        posX -= dx;
        if (posX < 0) {
            handleCrash(damage);
            posX = 0;
        }
        if (posX == 0) {
            speed = 0;
            damage = 0;
            leftPressed = false;
        }
    }

    public void moveRight(int dx) {
        if (blockMoves == 1) return;
        if (dx == 0) return;
        posX += dx;
        // The right limit is mapWidth * 90 minus the sprite width.
        if (posX + spriteWidth > GameLoop.mapWidth * 90) {
            handleCrash(damage);
            posX = GameLoop.mapWidth * 90 - spriteWidth;
        }
        if (posX + spriteWidth == GameLoop.mapWidth * 90) {
            speed = 0;
            rightPressed = false;
            damage = 0;
        }
    }

    /**
     * Restores derived stats, full health and idle motion at (x, y); levels, energy, score and
     * appearance are kept. resetState does the same without moving the fighter.
     */
    public void resetPosition(int x, int y) {
        force = computeForce();
        rate = computeRate();
        maxHealth = computeMaxHealth();
        health = maxHealth;
        clearPowerups();
        posX = x;
        posY = y;
        speed = 0;
        damage = 0;
        velocityY = 0;
        clearFlags();
        dead = false;
        attackActive = false;
    }

    public void resetState() {
        force = computeForce();
        rate = computeRate();
        maxHealth = computeMaxHealth();
        health = maxHealth;
        clearPowerups();
        speed = 0;
        damage = 0;
        velocityY = 0;
        clearFlags();
        dead = false;
        attackActive = false;
    }

    /**
     * Example: step 10 gives dropSpeeds[2] = 6, and step 3 gives 10.
     */
    private static int getDropSpeed(int level) {
        int idx = 0;
        if (level > 4) idx++;
        if (level > 6) idx++;
        return dropSpeeds[idx];
    }

    private static int clampLevel(int v) {
        return v;
    }

    /**
     * A launch needs 180 of the 300 energy; at 3 per update, regenEnergy restores that cost in 60
     * updates.
     */
    private boolean consumeEnergy() {
        if (energy < 180) {
            return false;
        }
        energy -= 180;
        return true;
    }

    /**
     * Refused while dead, during attackActive or below 180 energy. Faster ground steps launch
     * lower (velocityY -10, -8 or -6), and the step carries on in the air.
     */
    public void launchAway() {
        if (dead || attackActive) return;
        if (!consumeEnergy()) return;
        lockedFlag = false;
        velocityY = -getDropSpeed(damage);
        damage = clampLevel(damage);
        state = 2;
    }

    /**
     * The same launch without the energy check, using the given value both as the step and as the
     * drop-speed level.
     */
    private void launchAwayBy(int speed) {
        lockedFlag = false;
        velocityY = -getDropSpeed(speed);
        damage = clampLevel(speed);
        state = 2;
    }

    /**
     * A rising fighter starts falling at once; otherwise only state changes to 3.
     */
    public void settle() {
        if (state == 2) velocityY = 1;
        state = 3;
    }

    /**
     * Styles 2 and 1 alternate; 0 enters that pair at 2, and any other value resets to 0.
     */
    public void cycleHairStyle() {
        switch (hairStyle) {
            case 0: hairStyle = 2; break;
            case 1: hairStyle = 2; break;
            case 2: hairStyle = 1; break;
            default: hairStyle = 0; break;
        }
    }

    /**
     * Styles cycle 0, 1, 2; any value outside that range resets to 0. cycleHatStyle below works
     * the same way.
     */
    public void cycleBootStyle() {
        switch (bootStyle) {
            case 0: bootStyle = 1; break;
            case 1: bootStyle = 2; break;
            case 2: bootStyle = 0; break;
            default: bootStyle = 0; break;
        }
    }

    public void cycleHatStyle() {
        switch (hatStyle) {
            case 0: hatStyle = 1; break;
            case 1: hatStyle = 2; break;
            case 2: hatStyle = 0; break;
            default: hatStyle = 0; break;
        }
    }

    /**
     * Draws hair (style 2 only), hat and boots over the body frame, all from GameLoop.player's
     * sprites and all top-left anchored (20). Frames 42 to 52 index the tables by frame - 42, and
     * frames 54 to 64 reuse frame - 54, drawn mirrored through drawRegion transform 2
     * (Sprite.TRANS_MIRROR). Frame 66 uses fixed sprites; frames from 155 get only the hair wings;
     * trap and grab states get nothing. An exception is printed and ends the drawing.
     */
    private void drawAccessories(Graphics graphics, int offsetX, int offsetY) {
        // Shifts every accessory up one pixel.
        offsetY--;
        if (trapContact || grabbed) {
            return;
        }
        Image image = null;
        try {
            if (hairStyle == 2 && frame == 66) {
                image = GameLoop.player.sprites[60];
                graphics.drawImage(image, posX + baseOffsetX + offsetX + viewOffsetX - 7, posY + offsetY + viewOffsetY - spriteHeight + 2, 20);
            }
            if (hairStyle == 2 && frame != 66) {
                int k = frame - 42;
                // Frames 155 and 156 pick wing sprites 61 and 62, each with its own offset.
                if (frame >= 155) {
                    int wingFrame = frame - 155;
                    image = GameLoop.player.sprites[61 + wingFrame];
                    int wingX = wingXOffsets[wingFrame];
                    int wingY = wingYOffsets[wingFrame];
                    graphics.drawImage(image, posX + baseOffsetX + wingX + offsetX + viewOffsetX, posY + wingY + offsetY + viewOffsetY, 20);
                    return;
                }
                if (k < 11) {
                    int j = styleSpriteIndex[k];
                    image = GameLoop.player.sprites[50 + j];
                    graphics.drawImage(image, posX + baseOffsetX + hairXOffsets[k] + offsetX, posY + hairYOffsets[k] + offsetY, 20);
                } else {
                    int j = styleSpriteIndex[k - 12];
                    image = GameLoop.player.sprites[50 + j];
                    graphics.drawRegion(image, 0, 0, image.getWidth(),
                            image.getHeight(), 2, posX + baseOffsetX + hairRegionX[k - 12] + offsetX,
                            posY + hairRegionY[k - 12] + offsetY, 20);
                }
            }
            if (hatStyle != 0 && frame == 66) {
                if (hatStyle == 1) {
                    image = GameLoop.player.sprites[10];
                    graphics.drawImage(image, posX + baseOffsetX + offsetX + viewOffsetX - 7, posY + offsetY + viewOffsetY - 16, 20);
                }
                if (hatStyle == 2) {
                    image = GameLoop.player.sprites[23];
                    graphics.drawImage(image, posX + baseOffsetX + offsetX + viewOffsetX - 7, posY + offsetY + viewOffsetY - 16, 20);
                }
            }
            if (hatStyle != 0 && frame != 66) {
                int l = frame - 42;
                if (frame >= 155) {
                    return;
                }
                if (l < 11) {
                    int hatSprite = styleSpriteIndex[l];
                    if (hatStyle == 2) {
                        // Hat style 2 uses sprites 13 entries past style 1, while boot style 2
                        // sits 12 entries past style 1 from base 26.
                        hatSprite += 13;
                    }
                    image = GameLoop.player.sprites[hatSprite];
                    graphics.drawImage(image, posX + baseOffsetX + hatXOffsets[l] + offsetX, posY + hatYOffsets[l] + offsetY, 20);
                } else {
                    int hatSprite = styleSpriteIndex[l - 12];
                    if (hatStyle == 2) {
                        hatSprite += 13;
                    }
                    image = GameLoop.player.sprites[hatSprite];
                    graphics.drawRegion(image, 0, 0, image.getWidth(),
                            image.getHeight(), 2, posX + baseOffsetX + hatRegionX[l - 12] + offsetX,
                            posY + hatRegionY[l - 12] + offsetY, 20);
                }
            }
            if (bootStyle != 0 && frame == 66) {
                if (bootStyle == 1) {
                    image = GameLoop.player.sprites[36];
                    graphics.drawImage(image, posX + baseOffsetX + offsetX + viewOffsetX - 2, posY + offsetY + viewOffsetY - 30, 20);
                }
                if (bootStyle == 2) {
                    image = GameLoop.player.sprites[48];
                    graphics.drawImage(image, posX + baseOffsetX + offsetX + viewOffsetX - 2, posY + offsetY + viewOffsetY - 30, 20);
                }
                return;
            }
            if (bootStyle == 0) {
                return;
            }
            int bootFrame = frame - 42;
            if (frame >= 155) {
                return;
            }
            if (bootFrame < 11) {
                int bootSprite = styleSpriteIndex[bootFrame];
                if (bootStyle == 2) {
                    bootSprite += 12;
                }
                image = GameLoop.player.sprites[26 + bootSprite];
                graphics.drawImage(image, posX + baseOffsetX + bootXOffsets[bootFrame] + offsetX + viewOffsetX,
                        posY + bootYOffsets[bootFrame] + offsetY + viewOffsetY, 20);
                return;
            }
            int bootSprite = styleSpriteIndex[bootFrame - 12];
            if (bootStyle == 2) {
                bootSprite += 12;
            }
            image = GameLoop.player.sprites[26 + bootSprite];
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2,
                    posX + baseOffsetX + bootRegionX[bootFrame - 12] + offsetX + viewOffsetX,
                    posY + bootRegionY[bootFrame - 12] + offsetY + viewOffsetY, 20);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

/**
 * Offset tables with 11 pose entries each, indexed by frame - 42, or by frame - 54 for the
 * mirrored region tables; styleSpriteIndex picks the pose sprite shared by hair, hat and boots.
 */
public static final int bootRegionX[] = {
        11, 11, 7, 11, 15, 15, 15, 14, 27, 27, 16
    }, bootRegionY[] = {
        30, 30, 27, 26, 28, 30, 29, 27, 33, 47, 30
    }, bootXOffsets[] = {
        14, 14, 15, 14, 16, 16, 14, 13, 15, 27, 16
    }, bootYOffsets[] = {
        30, 30, 27, 26, 28, 30, 29, 27, 33, 47, 30
    }, hatRegionX[] = {
        0, 0, 2, 5, 1, 13, 2, 1, 0, 0, 0
    }, hatRegionY[] = {
        44, 44, 38, 38, 45, 46, 42, 35, 38, 46, 44
    }, hatXOffsets[] = {
        9, 9, 13, 12, 2, 10, 0, 17, 31, 43, 24
    }, hatYOffsets[] = {
        44, 44, 38, 38, 45, 46, 42, 35, 38, 46, 44
    }, hairRegionX[] = {
        7, 7, 3, 7, 11, 11, 11, 15, 35, 43, 11
    }, hairRegionY[] = {
        2, 3, -1, -2, 1, 2, 1, 2, 8, 42, 3
    }, hairXOffsets[] = {
        9, 9, 8, 7, 1, 2, 1, 4, -1, 0, 12, 0, 0, 0
    }, hairYOffsets[] = {
        2, 3, -1, -2, 1, 2, 1, 2, 8, 42, 3, 0, 0, 0
    }, wingXOffsets[] = {
        8, 9
    }, wingYOffsets[] = {
        23, 22
    }, styleSpriteIndex[] = {
        10, 10, 3, 4, 0, 1, 2, 7, 8, 9, 5
    };
    /**
     * Static screen shifts added to every accessory on frame 66, to the wings and to the boots,
     * but not to hair or hats on other frames.
     */
    public static int viewOffsetX, viewOffsetY;
}
