/*
 * Runs the game's own thread as a fixed-rate loop. Depending on gameState, each tick steps and
 * draws a side-view fighting level, a scripted tutorial scene, the stat menus, a pause overlay or
 * a key-tapping training round. Nearly all state is static and shared with the canvas and midlet
 * classes, which fill GameCanvas.keyState and call the paint entry points. A level is read from a
 * resource stream into flat tile arrays indexed row * mapWidth + col, with each cell 90 by 83 px.
 * World objects live in fixed-size pools whose count fields mark the live prefix. Before each
 * screen, the needed image slots are flagged in imageLoaded and loadImages hands the flags to the
 * loader; all drawing goes through drawImageAt, which skips null images.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoop extends Thread {
    /**
     * Tile cell size in world pixels: column c spans x from c * 90 and row r spans y from r * 83.
     * Every tile-to-pixel conversion in this class uses these two values.
     */
    private static final int TILE_SIZE_X = 90;
    private static final int TILE_SIZE_Y = 83;
    /**
     * Vertical shift applied to world y before solidAt maps it to a tile row.
     */
    private static final int GROUND_Y_OFFSET = 30;
    /**
     * Extra depth below a cell's bottom edge at which solidAt starts reporting a cover tile as
     * solid.
     */
    private static final int COVER_OFFSET_Y = 14;
    /**
     * Slot indexes into images, used by the terrain, sign, platform and menu painters below; they
     * are array positions, not resource names.
     */
    private static final int IMG_GROUND = 28;
    private static final int IMG_GROUND_EDGE = 37;
    private static final int IMG_COVER = 38;
    private static final int IMG_GROUND_CELL = 36;
    private static final int IMG_SIGN = 29;
    private static final int IMG_TRANSFORM_FX = 153;
    private static final int IMG_PLATFORM_TOP = 161;
    private static final int IMG_PLATFORM_FRONT = 162;
    private static final int IMG_VALUE_ICON = 163;
    private static final int IMG_MENU_ARROW = 132;

    /**
     * Keeps the inner loop of run going. Clearing it ends that loop so run can act on
     * restartRequested.
     */
    public static boolean running;
    public static boolean restartRequested;
    public static long now;
    public static int frameCount;
    /**
     * Each effect pool below pairs an array, allocated once in the constructor, with a count.
     * Entries [0, count) are live; the rest are idle objects kept for reuse.
     */
    public static PopupText[] popups;
    public static int popupCount;
    public static Creature[] sparks;
    public static int sparkCount;
    public static Creature[] debris;
    public static int debrisCount;
    public static Creature[] shots;
    public static int shotCount;
    public static Creature[] effects;
    public static int effectCount;
    public static Creature[] flyers;
    public static int flyerCount;
    /**
     * One six-int array per flyer slot, handed to the flyer in the same slot as its frameDelays by
     * addFlyer.
     */
    public static int[][] spawnSlots;
    public static Creature[] flashes;
    public static int flashCount;
    public static Pickup[] pickups;
    public static int pickupCount;
    public static Creature[] hazards;
    public static int hazardCount;
    /**
     * Spawn points from the level file, in tile units. spawnIndex is the next point spawnY hands
     * out, wrapping at spawnCount.
     */
    public static int[] spawnCols;
    public static int[] spawnRows;
    public static int spawnCount;
    public static int spawnIndex;
    public static long jumpStart;
    /**
     * Map size in tiles, read from the level file. mapWidth * mapHeight must not exceed 100, the
     * length of the tile arrays.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static Player player;
    public static PopupText hudLabel;
    public static Enemy[] enemies;
    public static int enemyCount;
    /**
     * World pixel at the screen's top-left corner; anything placed in the world is drawn at its
     * world position minus these.
     */
    public static int camX;
    public static int camY;
    public static long levelStart;
    public static int loadTotal;
    public static int loadCount;
    public static boolean levelEnded;
    /**
     * images and imageLoaded are parallel 170-slot arrays, and a true flag asks loadImages to
     * fetch that slot.
     */
    public static Image[] images;
    public static boolean[] imageLoaded;
    public static int levelNumber = 0;
    public static int[] pulseOffsetsA = { 0, 3, -1, 2, -1, -2, 1, 0, 3, -4, 3, -2, 0, 2, 4, 2, 6, -1, 0 };
    public static int[] pulseOffsetsB = { 2, -1, 2, -2, 4, 1, -1, 3, -2, 1, -3, -1, 4, -1, 0, -4, -1, 4, -3 };
    /**
     * Per-cell tile data in row-major order. tileGround, tileCover and tileLayer hold byte codes
     * decoded by groundValue, coverValue and layerValue; tileFlags holds one int per cell, which
     * spawnCoins reads.
     */
    public static int[] tileFlags;
    public static byte[] tileLayer;
    public static byte[] tileGround;
    public static byte[] tileCover;
    public static int[] imageWidths;
    public static int[] imageHeights;
    public static int[] imageFrames;
    public static int[] imageShifts;
    /**
     * Set by paintTerrain from the camera each frame and reused by the later terrain painters of
     * the same frame, so paintTerrain must run first.
     */
    public static int tileCol;
    public static int tileRow;
    public static int offsetX;
    public static int offsetY;
    /**
     * Read by the cloud code as a half cycle of offsets: phases 0 to 31 add an entry and phases 32
     * to 63 subtract it, so one full sway takes 64 ticks.
     */
    public static final int[] waveTable = new int[]{0, 98, 195, 290, 382, 471, 555, 634, 707, 772, 831, 881, 923, 956, 980, 995, 999, 995, 980, 956, 923, 881, 831, 773, 707, 634, 555, 471, 382, 290, 195, 98};
    /**
     * Parallel per-cloud arrays of 200 entries each, filled by initClouds. Clouds are 2x2 pixel
     * particles in screen coordinates.
     */
    public static boolean[] cloudBehind;
    public static int[] cloudX;
    public static int[] cloudY;
    public static int[] cloudVx;
    public static int[] cloudAmp;
    public static int[] cloudAge;
    public static int[] cloudPhase;
    public static int[] cloudScale;
    public static int cloudCount;
    public static int windSpeed;
    public static long windChangedAt;
    public static long windDuration;
    /**
     * Cumulative bounds for picking a wind strength. A roll r selects the index i with
     * windThresholds[i] <= r < windThresholds[i + 1], and windValues[i] is the strength. The final
     * 300 ends the search for any roll below it.
     */
    public static final int[] windThresholds = new int[]{0, 40, 60, 75, 85, 91, 95, 98, 100, 300};
    public static final int[] windValues = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Which stat the training round works on, 1 to 3, as passed to startTrainingRound.
     */
    public static int trainingStat = 0;
    public static boolean trainingActive;
    public static boolean trainingDone;
    public static boolean trainingPassed;
    public static long trainingStart;
    public static long passStart;
    /**
     * Key sequences to tap, as GameCanvas key bits: 2048 is KEY_SELECT, 32 and 2 are KEY_DOWN and
     * KEY_UP, and 128 and 8 are KEY_LEFT and KEY_RIGHT. Presses must follow the array in order,
     * cycling back to its start.
     */
    public static final int[] trainingKeysSpeed = new int[]{2048};
    public static final int[] trainingKeysStrength = new int[]{32, 2};
    public static final int[] trainingKeysStamina = new int[]{128, 8};
    public static int[] trainingKeys;
    public static int trainingPresses;
    /**
     * Screen positions of the on-screen key hints. slotXRight mirrors slotXLeft about x 88, which
     * gives 116.
     */
    public static int slotXLeft = 60;
    public static int slotXRight = 176 - slotXLeft;
    public static int slotXMid = 88;
    public static int slotYTop = 90;
    public static int slotYLow = 70;
    public static int slotYBottom = 110;
    /**
     * The actor that updateCamera tracks; null leaves the camera still.
     */
    public static Player followed;
    public static long endingStart;
    /**
     * Menu label arrays. activateMenuItem matches the selected label by reference against
     * identical string literals, which Java interns, so these labels and the literals there must
     * stay character-for-character equal.
     */
    public static final String[] menuMain;
    public static final String[] menuPoints;
    public static final String[] menuStats;
    public static final String[] menuRestart;
    public static final String[] menuCustom;
    public static String[] menuItems;
    public static int menuIndex;
    public static int menuScreen;
    public static PopupText toast;
    /**
     * Screen mode: 1 is a level, 2 a menu screen, 3 training, 4 the pause menu over the level, 5 a
     * scripted scene, and 6 a level started through requestEnding. run and paintScreen dispatch on
     * it.
     */
    public static int gameState;
    /**
     * Ticks run within the current one-second window, and the window's start time; run and
     * playScene use both to pace ticks 50 ms apart.
     */
    public int frameTicks = 0;
    public long lastTickTime;
    public static int trainingsLeft;
    public static long menuWaitUntil;
    public static int pressCount;
    public static int introStep;
    /**
     * Time of the last markHit; updateStrikes acts for HIT_DURATION ms after it.
     */
    public static long lastHitTime;
    public static int HIT_DURATION = 3000;
    /**
     * Key bit masks matching GameCanvas.keyState and lastKeyCode; KEY_NONE means no key is down.
     */
    public static int KEY_NONE = 0;
    public static int KEY_UP_LEFT = 1;
    public static int KEY_UP = 2;
    public static int KEY_UP_RIGHT = 4;
    public static int KEY_RIGHT = 8;
    public static int KEY_DOWN = 32;
    public static int KEY_LEFT = 128;
    public static int KEY_STAR = 256;
    public static int KEY_MENU = 1024;
    public static int KEY_SELECT = 2048;
    public static long lastFireTime;
    /**
     * trainingStartMark is when the timed phase began, trainingDurationMs is its length, and
     * trainingGoal is the press count to reach within it.
     */
    public static long trainingStartMark;
    public static long trainingDurationMs;
    public static int trainingGoal;

    static {
        menuMain = new String[] { "\u041d\u0430\u0447\u0430\u0442\u044c \u0431\u043e\u0439", "\u041f\u0440\u043e\u043a\u0430\u0447\u043a\u0430 \u0421\u0438\u043b\u044b", "\u041f\u0440\u043e\u043a\u0430\u0447\u043a\u0430 \u0421\u043a\u043e\u0440\u043e\u0441\u0442\u0438", "\u041f\u0440\u043e\u043a\u0430\u0447\u043a\u0430 \u0412\u044b\u043d\u043e\u0441\u043b\u0438\u0432\u043e\u0441\u0442\u0438", "\u0421\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u043a\u0430", "\u041d\u0430\u0437\u0430\u0434" };
        menuPoints = new String[] { "\u0421\u0438\u043b\u0430", "\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c", "\u0412\u044b\u043d\u043e\u0441\u043b\u0438\u0432\u043e\u0441\u0442\u044c" };
        menuStats = new String[] { "\u0421\u0438\u043b\u0430", "\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c", "\u0412\u044b\u043d\u043e\u0441\u043b\u0438\u0432\u043e\u0441\u0442\u044c", "\u041d\u0430\u0437\u0430\u0434" };
        menuRestart = new String[] { "\u041f\u0440o\u0434\u043e\u043b\u0436\u0438\u0442\u044c", "\u0420\u0435\u0441\u0442\u0430\u0440\u0442", "\u0417\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u044c" };
        menuCustom = new String[] { "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0432\u043e\u043b\u043e\u0441\u044b", "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u043a\u043e\u0441\u0442\u044e\u043c", "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0441\u0430\u043f\u043e\u0433\u0438", "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c" };
    }

    /**
     * Allocates every pool at its fixed size and fills the effect pools with idle objects, so
     * spawning later only calls setup on an existing entry. Enemies start empty because spawnEnemy
     * allocates them.
     */
    public GameLoop() {
        player = new Player();

        enemies = new Enemy[10];
        sparks = new Creature[50];
        pickups = new Pickup[10];
        debris = new Creature[5];
        hazards = new Creature[5];
        shots = new Creature[5];
        flyers = new Creature[5];
        effects = new Creature[5];
        flashes = new Creature[5];
        spawnSlots = new int[5][];
        popups = new PopupText[10];

        for(int i = 0; i < sparks.length; ++i) {
            sparks[i] = new Creature();
        }

        for(int i = 0; i < popups.length; ++i) {
            popups[i] = new PopupText();
        }

        for(int i = 0; i < debris.length; ++i) {
            debris[i] = new Creature();
        }

        for(int i = 0; i < pickups.length; ++i) {
            pickups[i] = new Pickup();
        }

        for(int i = 0; i < shots.length; ++i) {
            shots[i] = new Creature();
        }

        for(int i = 0; i < flashes.length; ++i) {
            flashes[i] = new Creature();
        }

        for(int i = 0; i < effects.length; ++i) {
            effects[i] = new Creature();
        }

        for(int i = 0; i < flyers.length; ++i) {
            flyers[i] = new Creature();
            // Each flyer slot gets its own delay array here, which addFlyer later lends to the
            // flyer in the same slot.
            spawnSlots[i] = new int[6];
        }

        spawnCols = new int[10];
        spawnRows = new int[10];
        images = new Image[170];
        imageLoaded = new boolean[170];
        tileGround = new byte[100];
        tileCover = new byte[100];
        tileLayer = new byte[100];
        tileFlags = new int[100];
        camX = 0;
        camY = 0;
        hudLabel = new PopupText();
        hudLabel.show(1, 172, 20, "0");
        gameState = 1;
    }

    /**
     * Drops the request silently once 50 sparks are live, so effects are best-effort.
     */
    public static void spawnSpark(int type, int x, int y) {
        if(sparkCount < 50) {
            sparks[sparkCount].setup(type, x, y);
            sparkCount++;
        }
    }

    public static void spawnPopup(int type, int x, int y, String text) {
        if(popupCount < 10) {
            popups[popupCount].show(type, x, y, text);
            popupCount++;
        }
    }

    private static void spawnFlash(int type, int x, int y) {
        if(flashCount < 5) {
            flashes[flashCount].setup(type, x, y);
            flashCount++;
        }
    }

    /**
     * Same as spawnSpark, but also records the actor the spark belongs to.
     */
    public static void spawnSparkOwned(int type, int x, int y, Player target) {
        if(sparkCount < 50) {
            sparks[sparkCount].setup(type, x, y);
            sparks[sparkCount].target = target;
            sparkCount++;
        }
    }

    /**
     * Turns tile coordinates into a pixel spot 45 px into the cell and 65 px down; col 2, row 1
     * gives (225, 148).
     */
    private static void spawnPickup(int col, int row, int type) {
        if(pickupCount < 10) {
            pickups[pickupCount].setup(type, col * TILE_SIZE_X + 45, row * TILE_SIZE_Y + 65);
            pickupCount++;
        }
    }

    /**
     * Builds fresh metric arrays for the first 11 image slots, the background strips. Slots not
     * yet loaded keep width and height 0, and imageShifts stays all zero. Must run after
     * loadImages and before paintBackground, which reads imageShifts and imageHeights.
     */
    private static void loadImageMetrics() {
        imageWidths = new int[11];
        imageHeights = new int[11];
        imageFrames = new int[11];
        imageShifts = new int[11];

        for(int i = 0; i < 11; ++i) {
            if(images[i] != null) {
                imageHeights[i] = images[i].getHeight();
                imageWidths[i] = images[i].getWidth();
            }
        }

        imageFrames[2] = 1;
    }

    /**
     * Draws a fixed backdrop without the camera: four copies of slot 13 along y 220, signs, and
     * platform tops and fronts placed relative to that image's height. In MIDP Graphics, anchor 36
     * is bottom|left and 20 is top|left.
     */
    public final void paintGame(Graphics g) {
        paintBackground(g);
        paintClouds(g, true);
        int height = images[13].getHeight();

        for(int i = 3; i >= 0; --i) {
            drawImageAt(g, images[13], i * TILE_SIZE_X - 20, 220, 36);
        }

        for(int i = 3; i >= 0; --i) {
            drawImageAt(g, images[IMG_SIGN], i * 88 - 22, 208 - height / 2 + 6, 36);
            drawImageAt(g, images[IMG_SIGN], i * 88 + 22, 208 - height / 2 + 6, 36);
        }

        for(int i = 3; i >= 0; --i) {
            drawImageAt(g, images[IMG_PLATFORM_TOP], i * TILE_SIZE_X - 20, 214 - height + 1 + 6, 20);
        }

        drawImageAt(g, images[IMG_VALUE_ICON], 20, 214 - height + 1 + 6, 36);

        for(int i = 3; i >= 0; --i) {
            drawImageAt(g, images[IMG_PLATFORM_FRONT], i * TILE_SIZE_X - 20 + 10, 214 - height + 11 + 6, 20);
        }
    }

    /**
     * Stacks background slots 0 to 10 from the top down, tiling each one horizontally across the
     * 176 px screen, and stops once 208 px are covered; missing slots take no room. A 64 px wide
     * strip with no shift draws (176 + 0) / 64 + 1 = 3 copies, at x 0, 64 and 128.
     */
    public static void paintBackground(Graphics g) {
        int y = 0;

        for(int layer = 0; layer < 11 && y < 208; ++layer) {
            if(images[layer] != null) {
                int width = images[layer].getWidth();

                for(int tile = 0; tile < (176 + imageShifts[layer]) / width + 1; ++tile) {
                    drawImageAt(g, images[layer], tile * width - imageShifts[layer], y, 20);
                }

                y += imageHeights[layer];
            }
        }

        // Whatever the strips did not cover is filled black.
        if(y < 208) {
            g.setColor(0);
            g.fillRect(0, y, 176, 208 - y);
        }
    }

    /**
     * Maps a cell's ground code to an image slot: code 1 gives 36 and other codes give 0. Cells
     * outside the map give -1, so callers can tell the border from empty ground.
     */
    private static int groundValue(int x, int y) {
        if(x >= 0 && x < mapWidth) {
            if(y >= 0 && y < mapHeight) {
                switch(tileGround[y * mapWidth + x]) {
                case 0:
                    return 0;
                case 1:
                    return 36;
                default:
                    return 0;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Layer codes 101, 102 and 103 map to slots 25, 26 and 27; for 102 that is 25 + 102 - 101 =
     * 26. Any other code gives 0, and outside the map gives -1.
     */
    private static int layerValue(int x, int y) {
        if(x >= 0 && x < mapWidth) {
            if(y >= 0 && y < mapHeight) {
                switch(tileLayer[y * mapWidth + x]) {
                case 0:
                    return 0;
                case 101:
                case 102:
                case 103:
                    return 25 + tileLayer[y * mapWidth + x] - 101;
                default:
                    return 0;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Cover code 50 maps to slot 13, any other code to 0, and outside the map to -1.
     */
    private static int coverValue(int x, int y) {
        if(x >= 0 && x < mapWidth) {
            if(y >= 0 && y < mapHeight) {
                switch(tileCover[y * mapWidth + x]) {
                case 0:
                    return 0;
                case 50:
                    return 13;
                default:
                    return 0;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Converts the camera to the first visible tile and the pixel offset of that tile's corner,
     * then draws layer images for 3 columns and for rows tileRow - 1 to tileRow + 3, bottom row
     * first. With camX -30, integer division gives tileCol 0 and offsetX 30, which pushes the map
     * right; with camX 200, tileCol is 2 and offsetX is -20.
     */
    private static void paintTerrain(Graphics g) {
        int x = camX;
        int y = camY;
        tileCol = x / TILE_SIZE_X;
        tileRow = y / TILE_SIZE_Y;
        offsetX = tileCol * TILE_SIZE_X - x;
        offsetY = tileRow * TILE_SIZE_Y - y;

        // Three columns of 90 px still cover the 176 px screen when offsetX is near -89.
        for(int row = tileRow + 4 - 1; row >= tileRow - 1; --row) {
            for(int col = tileCol; col < tileCol + 3; ++col) {
                int image;
                if((image = layerValue(col, row)) > 0 && images[image] != null) {
                    drawImageAt(g, images[image], offsetX + (col - tileCol) * TILE_SIZE_X, offsetY + (row - tileRow) * TILE_SIZE_Y, 20);
                }
            }
        }
    }

    /**
     * A ground cell is slot 36 at the cell corner plus slot 35, 25 px right and 65 px down.
     */
    private static void paintGroundCell(Graphics g, int x, int y) {
        drawImageAt(g, images[IMG_GROUND_CELL], x, y, 20);
        drawImageAt(g, images[35], x + 25, y + 65, 20);
    }

    /**
     * Lets every painter draw slots that are not loaded yet without a check of its own.
     */
    public static void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
        if(image == null) {
            return;
        }

        g.drawImage(image, x, y, anchor);
    }

    /**
     * Walks columns right to left and rows top to bottom, so pieces to the left and lower down
     * paint over earlier ones. Anchor 40 is bottom|right, so x = offset + (col - tileCol + 1) * 90
     * puts an image's right edge on the cell's right edge.
     */
    private void paintGroundEdges(Graphics g) {
        for(int col = tileCol + 3 - 1; col >= tileCol; --col) {
            for(int row = tileRow - 1; row <= tileRow + 4 - 1; ++row) {
                // Column 0 always gets an edge piece, marking the map's left border.
                if(col == 0 && row >= 0 && row < mapHeight) {
                    drawImageAt(g, images[IMG_GROUND_EDGE], offsetX + (col - tileCol) * TILE_SIZE_X, offsetY + (row - tileRow + 1) * TILE_SIZE_Y + 10, 40);
                }

                int ground = groundValue(col, row);
                // An empty cell with ground to its right gets an edge piece at their shared
                // boundary, plus a cell image one row up when there is ground above it.
                if(col > 0 && ground == 0 && groundValue(col + 1, row) > 0 && row >= 0 && row <= mapHeight) {
                    drawImageAt(g, images[IMG_GROUND_EDGE], offsetX + (col - tileCol + 1) * TILE_SIZE_X, offsetY + (row - tileRow + 1) * TILE_SIZE_Y + 10, 40);
                    if(groundValue(col, row - 1) > 0) {
                        paintGroundCell(g, offsetX + (col - tileCol) * TILE_SIZE_X, offsetY + (row - tileRow - 1) * TILE_SIZE_Y);
                    }
                }

                if(ground > 0 && images[ground] != null) {
                    // When the cell above is empty and the cell above-right has ground, an edge
                    // piece goes on this cell's right boundary.
                    if(col > 0 && groundValue(col, row - 1) == 0 && groundValue(col + 1, row - 1) > 0 && row >= 0 && row < mapHeight) {
                        drawImageAt(g, images[IMG_GROUND_EDGE], offsetX + (col - tileCol + 1) * TILE_SIZE_X, offsetY + (row - tileRow + 1) * TILE_SIZE_Y + 10, 40);
                    }

                    paintGroundCell(g, offsetX + (col - tileCol) * TILE_SIZE_X, offsetY + (row - tileRow) * TILE_SIZE_Y);
                    // A cell with nothing above it gets the ground top image, anchored to the
                    // cell's right edge.
                    if(groundValue(col, row - 1) == 0 && layerValue(col, row - 1) == 0) {
                        drawImageAt(g, images[IMG_GROUND], offsetX + (col - tileCol + 1) * TILE_SIZE_X, offsetY + (row - tileRow) * TILE_SIZE_Y, 40);
                    }
                }

                // The bottom map row gets a base: IMG_COVER when its cover code is 0, otherwise
                // two copies of slot 12 stacked 44 px apart and 30 px into the cell. loadLevel
                // forces code 50 on this row, so after a load only the second form appears.
                if(row == mapHeight - 1 && col >= 0 && col < mapWidth) {
                    if(tileCover[row * mapWidth + col] == 0) {
                        drawImageAt(g, images[IMG_COVER], offsetX + (col - tileCol) * TILE_SIZE_X, offsetY + (row - tileRow + 1) * TILE_SIZE_Y, 20);
                    } else {
                        for(int i = 0; i < 2; ++i) {
                            drawImageAt(g, images[12], offsetX + (col - tileCol) * TILE_SIZE_X + 30, offsetY + (row - tileRow + 1) * TILE_SIZE_Y + i * 44, 20);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws IMG_GROUND_EDGE, top-left anchored, down column 0 for every visible map row, on top of
     * the actors drawn earlier in paintLevel.
     */
    private static void paintGoalMarkers(Graphics g) {
        for(int col = tileCol + 3 - 1; col >= tileCol; --col) {
            for(int row = tileRow - 1; row <= tileRow + 4 - 1; ++row) {
                if(col == 0 && row >= 0 && row < mapHeight) {
                    drawImageAt(g, images[IMG_GROUND_EDGE], offsetX + (col - tileCol) * TILE_SIZE_X, offsetY + (row - tileRow) * TILE_SIZE_Y, 20);
                }
            }
        }
    }

    /**
     * Once the camera has scrolled, extra = 1 also scans the column just left of the view, since
     * images drawn from there can overhang into it. Columns run from tileCol + 3 down to tileCol -
     * extra.
     */
    private static void paintPlatformFronts(Graphics g) {
        int extra = 0;
        if(tileCol > 0) {
            extra = 1;
        }

        for(int row = tileRow - 1; row <= tileRow + 4 - 1; ++row) {
            for(int col = tileCol + 3; col >= tileCol - extra; --col) {
                int cover;
                if((cover = coverValue(col, row)) > 0 && images[cover] != null) {
                    drawImageAt(g, images[IMG_PLATFORM_FRONT], offsetX + (col - tileCol) * TILE_SIZE_X + 8, offsetY + (row - tileRow + 1) * TILE_SIZE_Y + 5, 20);
                    if(row < mapHeight - 1) {
                        // Picks one of slots 158, 159 and 160, switching every 200 ms. Adding col
                        // * 30 + row * 40 ms shifts each cell's cycle so neighbours differ: at
                        // 1000 ms after levelStart, cell (1, 0) gives (1000 + 30) / 200 = 5, and 5
                        // % 3 = 2, so slot 160. The bottom row skips this image.
                        int frame = CMidlet.abs((int)((System.currentTimeMillis() - levelStart + col * 30 + row * 40) / 200L) % 3);
                        drawImageAt(g, images[158 + frame], offsetX + (col - tileCol) * TILE_SIZE_X + 18, offsetY + (row - tileRow + 1) * TILE_SIZE_Y + 22, 20);
                    }
                }
            }
        }
    }

    /**
     * Paints in three passes: first the right map border, then the cover tops, then the sign posts
     * along the top row.
     */
    private void paintBlocks(Graphics g) {
        int extra = 0;
        if(tileCol > 0) {
            extra = 1;
        }

        for(int row = tileRow - 1; row <= tileRow + 4 - 1; ++row) {
            for(int col = tileCol + 3; col >= tileCol - extra; --col) {
                // The last column's right edge gets a border piece.
                if(col == mapWidth - 1 && row >= 0 && row < mapHeight) {
                    drawImageAt(g, images[IMG_GROUND_EDGE], offsetX + (col - tileCol + 1) * TILE_SIZE_X, offsetY + (row - tileRow) * TILE_SIZE_Y, 20);
                }
            }
        }

        for(int row = tileRow - 1; row <= tileRow + 4 - 1; ++row) {
            for(int col = tileCol + 3; col >= tileCol - extra; --col) {
                int cover;
                if((cover = coverValue(col, row)) > 0 && images[cover] != null) {
                    drawImageAt(g, images[cover], offsetX + (col - tileCol) * TILE_SIZE_X, offsetY + (row - tileRow + 1) * TILE_SIZE_Y - 4, 20);
                    drawImageAt(g, images[IMG_PLATFORM_TOP], offsetX + (col - tileCol) * TILE_SIZE_X + 2, offsetY + (row - tileRow + 1) * TILE_SIZE_Y - 3, 20);
                }
            }
        }

        for(int row = tileRow - 1; row <= tileRow + 4 - 1; ++row) {
            for(int col = tileCol + 3; col >= tileCol - extra; --col) {
                // Only map row 0 gets sign posts; with row == 0, tileGround[col] is that row's
                // cell directly.
                if(row == 0 && col < mapWidth && tileGround[col] == 1) {
                    drawImageAt(g, images[IMG_GROUND], offsetX + (col - tileCol + 1) * TILE_SIZE_X, offsetY + (row - tileRow) * TILE_SIZE_Y, 40);
                    paintSignPost(g, offsetX + (col - tileCol) * TILE_SIZE_X, offsetY + (row - tileRow) * TILE_SIZE_Y + 10);
                }
            }
        }
    }

    /**
     * Two signs 46 px apart, bottom-left anchored.
     */
    private static void paintSignPost(Graphics g, int x, int y) {
        drawImageAt(g, images[IMG_SIGN], x - 12, y - 6, 36);
        drawImageAt(g, images[IMG_SIGN], x + 46 - 12, y - 6, 36);
    }

    private static void paintPlayerSprite(Graphics g) {
        player.draw(g, player.posX - camX, player.posY - camY);
    }

    private static void paintPlayerOverlay(Graphics g) {
        player.drawHud(g);
        player.drawPowerupIcons(g);
    }

    /**
     * Enemies receive the negated camera and apply it themselves.
     */
    private static void paintEnemies(Graphics g) {
        for(int i = 0; i < enemyCount; ++i) {
            enemies[i].draw(g, -camX, -camY);
        }
    }

    private static void paintPickups(Graphics g) {
        for(int i = 0; i < pickupCount; ++i) {
            pickups[i].draw(g);
        }
    }

    private static void paintPopups(Graphics g) {
        for(int i = 0; i < popupCount; ++i) {
            popups[i].draw(g, -camX, -camY);
        }
    }

    /**
     * head chooses which half of each shot to draw, so paintLevel can place the two halves in
     * different layers.
     */
    private static void paintShots(Graphics g, boolean head) {
        for(int i = 0; i < shotCount; ++i) {
            if(!head) {
                shots[i].paintTail(g);
            } else {
                shots[i].paintHead(g);
            }
        }
    }

    private static void paintFlyers(Graphics g) {
        for(int i = 0; i < flyerCount; ++i) {
            flyers[i].paintStack(g);
        }
    }

    private static void paintEffects(Graphics g) {
        for(int i = 0; i < effectCount; ++i) {
            effects[i].paintPairOffset(g);
        }
    }

    private static void paintEffectShadows(Graphics g) {
        for(int i = 0; i < effectCount; ++i) {
            effects[i].paintPair(g);
        }
    }

    /**
     * Paints back to front: background and far clouds, terrain, objects and actors, then near
     * clouds, popups and the HUD; moving a call changes what covers what. Sparks are split by
     * their armed flag into one layer before the enemies and one after the cover fronts.
     */
    private void paintLevel(Graphics g) {
        paintBackground(g);
        paintClouds(g, true);
        paintTerrain(g);
        paintGroundEdges(g);
        paintFlashes(g);
        paintShots(g, true);
        paintEffectShadows(g);
        paintBlocks(g);
        paintPickups(g);
        paintSparkLayer(g, true);
        paintEnemies(g);
        paintPlayerSprite(g);
        paintPlatformFronts(g);
        paintGoalMarkers(g);
        paintShots(g, false);
        paintFlyers(g);
        paintEffects(g);
        paintSparkLayer(g, false);
        paintClouds(g, false);
        paintPopups(g);
        if(gameState == 1) {
            paintPlayerOverlay(g);
        }

        // Once levelEnded is set, one of three centred banners shows: player alive, player dead
        // with no enemies left, or player dead with enemies left.
        if(levelEnded) {
            if(!player.dead) {
                CMidlet.drawStringImage(g, "\u0412\u042b \u041f\u041e\u0411\u0415\u0414\u0418\u041b\u0418!", 88, 104, 3);
            } else if(enemyCount == 0) {
                CMidlet.drawStringImage(g, "\u041d\u0418\u0427\u042c\u042f!", 88, 104, 3);
            } else {
                CMidlet.drawStringImage(g, "\u0412\u042b \u041f\u0420\u041e\u0418\u0413\u0420\u0410\u041b\u0418!", 88, 104, 3);
            }
        }

        // The effect image shows centred during the first 2000 ms of a level.
        if(gameState == 1 && System.currentTimeMillis() - levelStart < 2000L) {
            drawImageAt(g, images[IMG_TRANSFORM_FX], 88, 104, 3);
        }

        if(gameState == 5) {
            paintTutorialText(g);
        }
    }

    /**
     * Chooses the hint text by scene number. Only 100, 101 and 102 have one, and playScene is what
     * sets those numbers.
     */
    private static void paintTutorialText(Graphics g) {
        if(levelNumber == 100) {
            TextRenderer.drawWrapped(g, "\u0414\u043b\u044f \u0443\u043d\u0438\u0447\u0442\u043e\u0436\u0435\u043d\u0438\u044f \u043f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a\u043e\u0432 \u0445\u043e\u0440\u043e\u0448\u0435\u043d\u044c\u043a\u043e \u0440\u0430\u0437\u0433\u043e\u043d\u0438\u0442\u0435\u0441\u044c \u0438 \u0432\u0440\u0435\u0436\u0442\u0435\u0441\u044c \u0432 \u043f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a\u0430!", 20, 10, 136, 20, 101);
        }

        if(levelNumber == 101) {
            TextRenderer.drawWrapped(g, "\u0414\u043b\u044f \u0443\u043d\u0438\u0447\u0442\u043e\u0436\u0435\u043d\u0438\u044f \u043f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a\u043e\u0432 \u0432\u043e \u0432\u0440\u0435\u043c\u044f \u043f\u0430\u0434\u0435\u043d\u0438\u044f \u0436\u043c\u0438 \u0432\u043d\u0438\u0437!", 20, 10, 136, 20, 101);
        }

        if(levelNumber == 102) {
            TextRenderer.drawWrapped(g, "\u0415\u0441\u043b\u0438 \u043f\u0440\u0438 \u043f\u0440\u044b\u0436\u043a\u0435 \u0441 \u0411\u041e\u041b\u042c\u0428\u041e\u0419 \u0432\u044b\u0441\u043e\u0442\u044b \u043d\u0430\u0436\u0430\u0442\u044c \u0432\u043d\u0438\u0437, \u0432\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u0443\u0441\u0442\u0440\u043e\u0438\u0442\u044c \u0437\u0435\u043c\u043b\u0435\u0442\u0440\u044f\u0441\u0435\u043d\u0438\u0435!", 20, 10, 136, 20, 101);
        }
    }

    /**
     * Picks a new wind once the current one has lasted its duration. A roll of 70 stops at index
     * 2, because windThresholds[3] = 75 is the first bound above it, giving strength 2; a second
     * roll decides the sign. The next change comes 5000 ms plus a random part later.
     */
    private static void updateWind() {
        if(System.currentTimeMillis() > windChangedAt + windDuration) {
            int roll = CMidlet.nextInt() % 100;

            int index;
            // The loop body is empty: the test itself advances index until the next bound exceeds
            // roll.
            for(index = 0; windThresholds[index + 1] <= roll; ++index) {
            }

            if(CMidlet.nextInt() % 100 > 50) {
                windSpeed = windValues[index];
            } else {
                windSpeed = -windValues[index];
            }

            windChangedAt = System.currentTimeMillis();
            windDuration = 5000 + CMidlet.nextInt() % 10000;
        }
    }

    /**
     * Runs only once, because later calls see cloudX already set. Every third cloud (indexes 0, 3,
     * 6 and so on) belongs to the behind layer.
     */
    private void initClouds() {
        if(cloudX == null) {
            cloudCount = 200;
            cloudX = new int[200];
            cloudY = new int[200];
            cloudVx = new int[200];
            cloudAmp = new int[200];
            cloudPhase = new int[200];
            cloudAge = new int[200];
            cloudScale = new int[200];
            cloudBehind = new boolean[200];

            for(int i = 0; i < 200; ++i) {
                resetCloud(i, true);
                if(i % 3 == 0) {
                    cloudBehind[i] = true;
                }
            }
        }
    }

    /**
     * Moves each cloud by one tick: its sway phase advances, its age grows, and its horizontal
     * speed steps by 1 toward windSpeed. With windSpeed 3, a still cloud reaches speed 3 after
     * three ticks.
     */
    public final void updateClouds() {
        updateWind();

        for(int i = 0; i < cloudCount; ++i) {
            cloudPhase[i] = (cloudPhase[i] + 1) % (2 * waveTable.length);
            ++cloudAge[i];
            if(cloudVx[i] != windSpeed) {
                if(cloudVx[i] > windSpeed) {
                    --cloudVx[i];
                } else {
                    ++cloudVx[i];
                }
            }

            if(cloudVx[i] != 0) {
                cloudX[i] += cloudVx[i];
            }

            // The drawn y is cloudY + age * amp / 100, so a cloud with amp 150 has fallen 150 px
            // after 100 ticks; once past 206 it restarts above the screen.
            if(cloudY[i] + cloudAge[i] * cloudAmp[i] / 100 > 206) {
                resetCloud(i, false);
            }

            // Horizontal wrap over a 216 px band, from x -20 to 196, so a cloud leaving one side
            // re-enters at the other.
            if(cloudX[i] < -20) {
                cloudX[i] += 216;
            }

            if(cloudX[i] > 196) {
                cloudX[i] -= 216;
            }
        }
    }

    /**
     * anywhere spreads start heights over the whole screen for the first fill; otherwise the cloud
     * starts above the top. Speed and age restart at 0. The sway divides table entries by the
     * scale, so a scale of 70 turns the largest entry, 999, into 14 px.
     */
    private static void resetCloud(int index, boolean anywhere) {
        cloudX[index] = CMidlet.nextInt() % 196 - 10;
        if(anywhere) {
            cloudY[index] = CMidlet.nextInt() % 238 - 20;
        } else {
            cloudY[index] = -(10 + CMidlet.nextInt() % 30);
        }

        cloudPhase[index] = CMidlet.nextInt() % waveTable.length;
        cloudScale[index] = 70 + CMidlet.nextInt() % 60;
        cloudAmp[index] = 50 + CMidlet.nextInt() % 100;
        cloudAge[index] = 0;
        cloudVx[index] = 0;
    }

    /**
     * behind picks which clouds are drawn and their colour: 7829367 is 0x777777 grey for the
     * behind layer and 16777215 is white for the front one.
     */
    public static void paintClouds(Graphics g, boolean behind) {
        if(behind) {
            g.setColor(7829367);
        } else {
            g.setColor(16777215);
        }

        for(int i = 0; i < cloudCount; ++i) {
            if(cloudBehind[i] == behind) {
                int baseX = cloudX[i];
                int y = cloudY[i] + cloudAmp[i] * cloudAge[i] / 100;
                int phase;
                int x;
                // Phases past the table length mirror the offset to the left, so x swings right of
                // baseX and then left of it.
                if((phase = cloudPhase[i] % (2 * waveTable.length)) >= waveTable.length) {
                    x = baseX - waveTable[phase - waveTable.length] / cloudScale[i];
                } else {
                    x = baseX + waveTable[phase] / cloudScale[i];
                }

                g.fillRect(x, y, 2, 2);
            }
        }
    }

    /**
     * Dispatches painting on gameState; state 4 draws the level and then the pause items over it.
     */
    public final void paintScreen(Graphics g) {
        switch(gameState) {
        case 1:
        case 5:
            paintLevel(g);
            return;
        case 2:
            paintMenuScreen(g);
            return;
        case 3:
            paintTrainingScreen(g);
            return;
        case 4:
            paintLevel(g);
            paintMenuItems(g);
            break;
        default:
            break;
        }
    }

    /**
     * Clears a 240 by 320 area to black, draws slot 135, and blinks slot 136 at the top right,
     * showing it during even 200 ms periods counted from GameCanvas.lastActionTime.
     */
    private static void paintBackdrop(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawImageAt(g, images[135], 0, 0, 20);
        if((System.currentTimeMillis() - GameCanvas.lastActionTime) / 200L % 2L == 0L) {
            drawImageAt(g, images[136], 176, 8, 24);
        }
    }

    private void paintBackdropWrap(Graphics g) {
        paintBackdrop(g);
    }

    /**
     * Pause-overlay list: rows 12 px apart from y 60, with the arrow on the selected row.
     */
    private static void paintMenuItems(Graphics g) {
        for(int i = 0; i < menuItems.length; ++i) {
            CMidlet.drawStringImage(g, menuItems[i], 40, 60 + i * 12, 20);
            if(menuIndex == i) {
                drawImageAt(g, images[IMG_MENU_ARROW], 20, 60 + i * 12, 20);
            }
        }
    }

    /**
     * Full-screen menu with the list from y 40 and an arrow at the selection. Screens 2 and 3 add
     * pip rows for the player's three levels at y 40, 52 and 64 plus a points line; screen 6 also
     * draws the player. The header shows the level and trainings left.
     */
    private void paintMenuScreen(Graphics g) {
        paintBackdropWrap(g);
        if(menuScreen == 6) {
            paintTrainingPlayer(g);
        }

        for(int i = 0; i < menuItems.length; ++i) {
            CMidlet.drawStringImage(g, menuItems[i], 20, 40 + i * 12, 20);
            if(menuIndex == i) {
                drawImageAt(g, images[IMG_MENU_ARROW], 10, 40 + i * 12, 20);
            }
        }

        if(menuScreen == 2 || menuScreen == 3) {
            for(int i = 0; i < player.rateLevel; ++i) {
                drawImageAt(g, images[107], 85 + i * 5, 40, 20);
            }

            for(int i = 0; i < player.forceLevel; ++i) {
                drawImageAt(g, images[107], 85 + i * 5, 52, 20);
            }

            for(int i = 0; i < player.healthLevel; ++i) {
                drawImageAt(g, images[107], 85 + i * 5, 64, 20);
            }

            CMidlet.drawStringImage(g, "\u041e\u0447\u043a\u043e\u0432 \u043e\u0441\u0442\u0430\u043b\u043e\u0441\u044c " + player.score, 20, 88, 20);
        }

        g.setColor(4473924);
        g.fillRect(38, 2, 100, 24);
        CMidlet.drawStringImage(g, "\u0422\u0435\u043a\u0443\u0449\u0438\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c " + levelNumber, 88, 10, 3);
        CMidlet.drawStringImage(g, "\u0422\u0440\u0435\u043d\u0438\u0440\u043e\u0432\u043e\u043a " + trainingsLeft, 88, 20, 3);
    }

    /**
     * Moves the player to a fixed screen spot before drawing its idle pose; this changes
     * player.posX and posY.
     */
    private static void paintTrainingPlayer(Graphics g) {
        player.posX = 40;
        player.posY = 120;
        player.drawIdlePose(g);
    }

    /**
     * Shows the instructions for the first 3000 ms after trainingStart, then a start prompt until
     * a key begins the round. During the round it shows seconds and presses left, each clamped at
     * 0, and afterwards the result. The trained stat's animation and the key hints draw on top.
     */
    private void paintTrainingScreen(Graphics g) {
        paintBackdrop(g);
        if(System.currentTimeMillis() - trainingStart < 3000L) {
            if(trainingStat == 1) {
                CMidlet.drawStringImage(g, "\u0422\u0440\u0435\u043d\u0438\u0440\u043e\u0432\u043a\u0430 \u0421\u0438\u043b\u044b. ", 40, 20, 20);
                TextRenderer.drawWrapped(g, "\u0414\u043b\u044f \u043f\u0440\u043e\u043a\u0430\u0447\u043a\u0438 \u0441\u0438\u043b\u044b \u043d\u0430\u0436\u0438\u043c\u0430\u0439\u0442\u0435 \u043a\u0430\u043a \u043c\u043e\u0436\u043d\u043e \u0431\u044b\u0441\u0442\u0440\u0435\u0435 \u043a\u043b\u0430\u0432\u0438\u0448\u0438 2,8,2... ", 21, 20, 156, 20, 101);
            }

            if(trainingStat == 2) {
                CMidlet.drawStringImage(g, "\u0422\u0440\u0435\u043d\u0438\u0440\u043e\u0432\u043a\u0430 \u0421\u043a\u043e\u0440\u043e\u0441\u0442\u0438. ", 40, 20, 20);
                TextRenderer.drawWrapped(g, "\u0414\u043b\u044f \u043f\u0440\u043e\u043a\u0430\u0447\u043a\u0438 \u0441\u0438\u043b\u044b \u043d\u0430\u0436\u0438\u043c\u0430\u0439\u0442\u0435 \u043a\u0430\u043a \u043c\u043e\u0436\u043d\u043e \u0431\u044b\u0441\u0442\u0440\u0435\u0435 \u043a\u043b\u0430\u0432\u0438\u0448\u0438 5,5,5... ", 10, 20, 156, 20, 101);
            }

            if(trainingStat == 3) {
                CMidlet.drawStringImage(g, "\u0422\u0440\u0435\u043d\u0438\u0440\u043e\u0432\u043a\u0430 \u0412\u044b\u043d\u043e\u0441\u043b\u0438\u0432\u043e\u0441\u0442\u0438. ", 40, 20, 20);
                TextRenderer.drawWrapped(g, "\u0414\u043b\u044f \u043f\u0440\u043e\u043a\u0430\u0447\u043a\u0438 \u0441\u0438\u043b\u044b \u043d\u0430\u0436\u0438\u043c\u0430\u0439\u0442\u0435 \u043a\u0430\u043a \u043c\u043e\u0436\u043d\u043e \u0431\u044b\u0441\u0442\u0440\u0435\u0435 \u043a\u043b\u0430\u0432\u0438\u0448\u0438 4,6,4... ", 10, 20, 156, 20, 101);
            }
        } else if(!trainingActive && !trainingDone) {
            TextRenderer.drawWrapped(g, "\u0414\u043b\u044f \u043d\u0430\u0447\u0430\u043b\u0430 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u044e\u0431\u0443\u044e \u043a\u043b\u0430\u0432\u0438\u0448\u0443. ", 30, 20, 116, 20, 101);
        }

        if(trainingActive) {
            int remainingMs;
            // With a 12000 ms duration and 4500 ms elapsed, 7500 ms remain, shown as 7 seconds.
            if((remainingMs = (int)(trainingDurationMs - (System.currentTimeMillis() - trainingStartMark))) < 0) {
                remainingMs = 0;
            }

            int seconds = remainingMs / 1000;
            CMidlet.drawStringImage(g, "\u0412\u0420\u0415\u041c\u0415\u041d\u0418 \u041e\u0421\u0422\u0410\u041b\u041e\u0421\u042c " + seconds, 48, 20, 20);
            int remainingPresses;
            if((remainingPresses = trainingGoal - trainingPresses) < 0) {
                remainingPresses = 0;
            }

            TextRenderer.drawWrapped(g, "\u041e\u0441\u0442\u0430\u043b\u043e\u0441\u044c " + remainingPresses, 20, 40, 136, 20, 101);
        }

        if(trainingDone) {
            CMidlet.drawStringImage(g, "\u0422\u0440\u0435\u043d\u0438\u0440\u043e\u0432\u043a\u0430 \u0437\u0430\u043a\u043e\u043d\u0447\u0435\u043d\u0430.", 40, 20, 20);
            if(trainingPassed) {
                TextRenderer.drawWrapped(g, "\u0422\u0440\u0435\u043d\u0438\u0440\u043e\u0432\u043a\u0430 \u0437\u0430\u043a\u043e\u043d\u0447\u0435\u043d\u0430 \u0423\u0421\u041f\u0415\u0428\u041d\u041e, \u0432\u044b \u043f\u043e\u0434\u043d\u044f\u043b\u0438 \u043d\u0430\u0432\u044b\u043a.", 20, 40, 136, 20, 101);
            } else {
                TextRenderer.drawWrapped(g, "\u0412\u0430\u0448 \u043d\u0430\u0432\u044b\u043a \u043e\u0441\u0442\u0430\u043b\u0441\u044f \u043d\u0430 \u043f\u0440\u0435\u0436\u043d\u0435\u043c \u0443\u0440\u043e\u0432\u043d\u0435", 20, 40, 136, 20, 101);
            }
        }

        if(trainingStat == 1) {
            Player.drawStrengthTraining(g);
        }

        if(trainingStat == 2) {
            Creature.paintBanner(g);
            Player.drawSpeedTraining(g);
        }

        if(trainingStat == 3) {
            Player.drawStaminaTraining(g);
        }

        if(toast != null) {
            toast.draw(g, 0, 0);
        }

        if(!trainingDone) {
            paintTrainingKeys(g);
        }
    }

    /**
     * Draws a hint at its slot for each key in the current sequence. The key expected next,
     * trainingKeys[trainingPresses % length], blinks by using the following image slot during even
     * 200 ms periods. Each key code has its own base slot, and codes not listed draw nothing.
     */
    private static void paintTrainingKeys(Graphics g) {
        for(int i = 0; i < trainingKeys.length; ++i) {
            int blink = 0;
            if(trainingKeys[i] == trainingKeys[trainingPresses % trainingKeys.length] && System.currentTimeMillis() / 200L % 2L == 0L) {
                blink = 1;
            }

            switch(trainingKeys[i]) {
            case 2:
                drawImageAt(g, images[137 + blink], slotXMid, slotYLow, 3);
                break;
            case 8:
                drawImageAt(g, images[146 + blink], slotXRight, slotYTop, 3);
                break;
            case 32:
                drawImageAt(g, images[149 + blink], slotXMid, slotYBottom, 3);
                break;
            case 128:
                drawImageAt(g, images[140 + blink], slotXLeft, slotYTop, 3);
                break;
            case 2048:
                drawImageAt(g, images[143 + blink], slotXMid, slotYTop, 3);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Resets every load flag and the load counter, allocating the flag array if it is missing.
     */
    private static void clearImageFlags() {
        loadCount = 0;
        if(imageLoaded == null) {
            imageLoaded = new boolean[170];
        }

        for(int i = 0; i < imageLoaded.length; ++i) {
            imageLoaded[i] = false;
        }
    }

    /**
     * Flags the terrain and sign slots that every level needs.
     */
    private static void markCoreImages() {
        imageLoaded[IMG_GROUND_EDGE] = true;
        imageLoaded[IMG_GROUND] = true;
        imageLoaded[IMG_COVER] = true;
        imageLoaded[IMG_GROUND_CELL] = true;
        imageLoaded[34] = true;
        imageLoaded[19] = true;
        imageLoaded[22] = true;
        imageLoaded[13] = true;
        imageLoaded[31] = true;
        imageLoaded[32] = true;
        imageLoaded[33] = true;
        imageLoaded[IMG_SIGN] = true;

        for(int i = 0; i < 4; ++i) {
            imageLoaded[14 + i] = true;
        }
    }

    /**
     * Flags the image group for object kinds 1 to 5; kinds can share slots (kinds 2 and 4 both
     * flag 99 and 100), and any other value flags nothing.
     */
    public static void markImagesFor(int kind) {
        if(kind == 1) {
            for(int i = 0; i < 4; ++i) {
                imageLoaded[82 + i] = true;
            }

            imageLoaded[95] = true;
            imageLoaded[96] = true;
        }

        if(kind == 2) {
            for(int i = 0; i < 4; ++i) {
                imageLoaded[86 + i] = true;
            }

            imageLoaded[99] = true;
            imageLoaded[100] = true;
        }

        if(kind == 3) {
            for(int i = 0; i < 4; ++i) {
                imageLoaded[128 + i] = true;
            }

            imageLoaded[97] = true;
            imageLoaded[98] = true;
        }

        if(kind == 4) {
            for(int i = 0; i < 3; ++i) {
                imageLoaded[118 + i] = true;
            }

            imageLoaded[89] = true;
            imageLoaded[99] = true;
            imageLoaded[100] = true;
        }

        if(kind == 5) {
            for(int i = 0; i < 3; ++i) {
                imageLoaded[121 + i] = true;
            }

            imageLoaded[131] = true;
            imageLoaded[97] = true;
            imageLoaded[98] = true;
        }
    }

    /**
     * The level argument does not change the result: slots 0 to 12 are always flagged.
     */
    private static void markBackgroundImages(int level) {
        for(int i = 0; i < 13; ++i) {
            imageLoaded[i] = true;
        }
    }

    /**
     * Flags player slots 42 to 65, several single extras, and the spark slots.
     */
    private void markPlayerImages() {
        for(int i = 0; i < 24; ++i) {
            imageLoaded[42 + i] = true;
        }

        imageLoaded[67] = true;
        imageLoaded[106] = true;
        imageLoaded[107] = true;
        imageLoaded[154] = true;
        imageLoaded[110] = true;
        imageLoaded[111] = true;
        imageLoaded[155] = true;
        imageLoaded[156] = true;
        markSparkImages();
    }

    private static void markDebrisImages() {
        for(int i = 0; i < 2; ++i) {
            imageLoaded[73 + i] = true;
        }
    }

    private static void markEffectImages() {
        for(int i = 0; i < 6; ++i) {
            imageLoaded[112 + i] = true;
        }
    }

    private static void markSparkImages() {
        for(int i = 0; i < 5; ++i) {
            imageLoaded[101 + i] = true;
            imageLoaded[68 + i] = true;
        }
    }

    private static void markBlockImages() {
        imageLoaded[75] = true;

        for(int i = 0; i < 5; ++i) {
            imageLoaded[76 + i] = true;
        }
    }

    private static void markFlashImages() {
        for(int i = 0; i < 3; ++i) {
            imageLoaded[39 + i] = true;
        }
    }

    private static void markFlyerImages() {
        for(int i = 0; i < 2; ++i) {
            imageLoaded[90 + i] = true;
            imageLoaded[108 + i] = true;
        }
    }

    private static void markShotImages() {
        for(int i = 0; i < 4; ++i) {
            imageLoaded[92 + i] = true;
        }
    }

    /**
     * Flags slots 137 to 152, which cover each hint's base slot and its blink slot.
     */
    private static void markTrainingKeyImages() {
        for(int i = 0; i < 16; ++i) {
            imageLoaded[137 + i] = true;
        }
    }

    private static void markTrainingImages() {
        for(int i = 0; i < 3; ++i) {
            imageLoaded[IMG_MENU_ARROW + i] = true;
        }
    }

    private static void markBackdropImages() {
        for(int i = 0; i < 2; ++i) {
            imageLoaded[135 + i] = true;
        }
    }

    /**
     * Always adds the platform, animation and icon slots, then passes the flags and the pics path
     * to the loader. A load failure is printed and swallowed, so painting carries on and
     * drawImageAt skips any slot left null.
     */
    private static void loadImages() {
        imageLoaded[158] = true;
        imageLoaded[159] = true;
        imageLoaded[160] = true;
        imageLoaded[157] = true;
        imageLoaded[IMG_PLATFORM_TOP] = true;
        imageLoaded[IMG_PLATFORM_FRONT] = true;
        imageLoaded[IMG_VALUE_ICON] = true;

        try {
            CMidlet.loadImageRes(images, imageLoaded, "/176/pics", true);
            Thread.yield();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Flags the background, player and menu sets plus a few extra slots, loads them, then
     * recomputes the background metrics; loadImageMetrics must come after loadImages because it
     * reads the loaded sizes.
     */
    public final void startLevel() {
        loadCount = 0;
        clearImageFlags();
        markBackgroundImages(0);
        markPlayerImages();
        markTrainingImages();
        imageLoaded[13] = true;
        imageLoaded[IMG_COVER] = true;
        imageLoaded[IMG_SIGN] = true;
        imageLoaded[165] = true;
        imageLoaded[IMG_VALUE_ICON] = true;
        loadImages();
        loadImageMetrics();
    }

    /**
     * Asks run to start a regular level: with restartRequested set and state 1, startNextLevel
     * takes its normal path once the inner loop stops.
     */
    private static void quitToMenu() {
        restartRequested = true;
        gameState = 1;
    }

    /**
     * State 6 makes startNextLevel load level resource 66 instead of the current level.
     */
    private static void requestEnding() {
        restartRequested = true;
        gameState = 6;
    }

    // -1 outside the map, 1 inside the lower solid part of a cover tile, else 0
    public static byte solidAt(int x, int y) {
        // Example: x 100, y 190 becomes y 160, which is cell (1, 1); a cover code 50 there is
        // solid because 190 > 2 * 83 + 14 = 180. Within a row, only the last 15 px of original y
        // count as solid.
        y -= GROUND_Y_OFFSET;
        if(x >= 0 && x < mapWidth * TILE_SIZE_X) {
            if(y >= 0 && y < mapHeight * TILE_SIZE_Y) {
                int col = x / TILE_SIZE_X;
                int row = y / TILE_SIZE_Y;
                byte block;
                if((block = tileCover[row * mapWidth + col]) == 0) {
                    return 0;
                }
                if(block == 50 && y + GROUND_Y_OFFSET > (row + 1) * TILE_SIZE_Y + COVER_OFFSET_Y) {
                    return 1;
                }
                return 0;
            }
            return -1;
        }
        return -1;
    }

    private static void setFollowed(Player target) {
        followed = target;
    }

    private static void setCamera(int x, int y) {
        camX = x;
        camY = y;
    }

    /**
     * Aims the camera so the followed actor sits at the screen centre (88, 104), shifted 30 px
     * toward the facing side for directions 2 and 1. The result is clamped so at most 30 px beyond
     * the map's sides and 50 px beyond its top and bottom show.
     */
    private static void updateCamera() {
        if(followed == null) {
            return;
        }

        int oldX = camX;
        int oldY = camY;
        int lookAhead = 0;
        if(followed.direction == 2) {
            lookAhead = 30;
        }

        if(followed.direction == 1) {
            lookAhead = -30;
        }

        // Adding half the sprite width centres the view on the sprite rather than on its left
        // edge.
        camX = followed.posX - 88 + Player.spriteWidth / 2 + lookAhead;
        if(camX < -30) {
            camX = -30;
        }

        if(camX + 176 >= mapWidth * TILE_SIZE_X + 30) {
            camX = mapWidth * TILE_SIZE_X + 30 - 176;
        }

        camY = followed.posY - 104 + 41;
        if(camY < -50) {
            camY = -50;
        }

        if(camY + 208 >= mapHeight * TILE_SIZE_Y + 50) {
            camY = mapHeight * TILE_SIZE_Y - 208 + 50;
        }

        // Limits movement per tick to 10 px sideways and 20 px vertically, so a target 35 px right
        // of the old camera moves it only 10. The bottom clamp is applied again afterwards so this
        // step cannot carry the view past it.
        if(CMidlet.abs(oldX - camX) > 10) {
            if(oldX - camX < 0) {
                camX = oldX + 10;
            } else {
                camX = oldX - 10;
            }
        }

        if(CMidlet.abs(oldY - camY) > 20) {
            if(oldY - camY < 0) {
                camY = oldY + 20;
            } else {
                camY = oldY - 20;
            }
        }

        if(camY + 208 >= mapHeight * TILE_SIZE_Y + 50) {
            camY = mapHeight * TILE_SIZE_Y - 208 + 50;
        }

        // Clouds are in screen coordinates, so shifting them by the camera delta makes them move
        // with the world: a 10 px pan right moves every cloud 10 px left.
        for(int i = 0; i < cloudCount; ++i) {
            cloudX[i] += oldX - camX;
            cloudY[i] += oldY - camY;
        }
    }

    /**
     * Swap-removes finished popups: the finished object goes to the end of the live prefix, where
     * spawnPopup will reuse it, and --i rechecks the entry swapped in. The order of live popups is
     * not kept.
     */
    private static void updatePopups() {
        for(int i = 0; i < popupCount; ++i) {
            popups[i].update();
            if(popups[i].finished) {
                PopupText finished = popups[i];
                popups[i] = popups[popupCount - 1];
                popups[popupCount - 1] = finished;
                --popupCount;
                --i;
            }
        }
    }

    /**
     * Drops each enemy 2000 ms after its death by moving the last enemy into its slot and nulling
     * the old last slot; removed enemy objects are not reused.
     */
    private static void updateEnemies() {
        long currentTime = System.currentTimeMillis();

        for(int i = 0; i < enemyCount; ++i) {
            enemies[i].update();
            if(enemies[i].fighter.dead && currentTime - enemies[i].fighter.deathTime > 2000L) {
                enemies[i] = enemies[enemyCount - 1];
                --enemyCount;
                enemies[enemyCount] = null;
                --i;
            }
        }

        // A regular level ends as won when no enemies are left; if the player still carries damage
        // while in state 1, that damage is cleared.
        if(gameState == 1 && enemyCount == 0 && !levelEnded) {
            levelEnded = true;
            endingStart = System.currentTimeMillis();
            if(player.damage > 0 && player.state == 1) {
                player.damage = 0;
            }
        }
    }

    /**
     * Rate-weighted average of the two speeds, halved: rates 10 and 10 with speeds 50 and 50 give
     * (500 + 500) / 20 / 2 = 25. The sum of the rates must not be zero.
     */
    private static int combinedWeight(Player first, Player second) {
        return (first.rate * first.speed + second.rate * second.speed) / (first.rate + second.rate) / 2;
    }

    /**
     * Resolves contact between two actors for this tick and reports whether they touched. It
     * changes both actors through loseHealth and applyHitEffect, and plays sounds only when the
     * player is involved.
     */
    private boolean collideActors(Player first, Player second) {
        if(first.attackActive | second.attackActive) {
            return false;
        }

        if(!first.dead && !second.dead) {
            // Contact needs both the horizontal and the vertical gap to be within one sprite size.
            if(CMidlet.abs(first.posX - second.posX) > Player.spriteWidth) {
                return false;
            }

            if(CMidlet.abs(first.posY - second.posY) > Player.spriteHeight) {
                return false;
            }

            // A landing from above takes priority. An actor marked pendingHit whose y is less than
            // the other's y + 30 hits a grounded (state 1) target only when falling faster than 6;
            // otherwise the contact is absorbed with no side-by-side exchange.
            if(first.pendingHit || second.pendingHit) {
                if(first.posY < second.posY + 30 && first.pendingHit) {
                    if(second.state == 1 && first.velocityY > 6) {
                        spawnHitSparks(first, second);
                        second.loseHealth(4, 0, first);
                        second.applyHitEffect(7, 0, first);
                        if(first == player || second == player) {
                            CMidlet.PlaySound(7);
                        }
                    }

                    return true;
                }

                if(second.posY < first.posY + 30 && second.pendingHit) {
                    if(first.state == 1 && second.velocityY > 6) {
                        spawnHitSparks(second, first);
                        first.loseHealth(4, 0, second);
                        first.applyHitEffect(7, 0, second);
                        if(first == player || second == player) {
                            CMidlet.PlaySound(7);
                        }
                    }

                    return true;
                }
            }

            // From here on, first is the actor further left; the phase tests below depend on that
            // order.
            if(first.posX > second.posX) {
                Player swap = first;
                first = second;
                second = swap;
            }

            if(first.phase != 2 && second.phase != 1) {
                return false;
            }

            if(first.phase != 2 && second.phase != 1) {
                return true;
            }

            int weight;
            // A head-on exchange needs weight above 20 and both speeds above 20. If one side's
            // computeDamage is more than twice the other's, that side alone deals the hit;
            // otherwise both are hit, and extra sparks scale with the summed damage.
            if((weight = combinedWeight(first, second)) > 20 && first.speed > 20 && second.speed > 20) {
                if(first.computeDamage() > second.computeDamage() * 2) {
                    first.loseHealth(2, 1, null);
                    second.loseHealth(4, 1, first);
                    second.applyHitEffect(8, weight, first);
                    if(first == player || second == player) {
                        CMidlet.PlaySound(5);
                    }

                    return true;
                }

                if(second.computeDamage() > first.computeDamage() * 2) {
                    second.loseHealth(2, 1, null);
                    first.loseHealth(4, 1, second);
                    first.applyHitEffect(8, weight, second);
                    if(first == player || second == player) {
                        CMidlet.PlaySound(5);
                    }

                    return true;
                }

                int totalDamage = first.computeDamage() + second.computeDamage();
                first.loseHealth(4, -1, second);
                second.loseHealth(4, 1, first);
                first.applyHitEffect(8, weight, second);
                second.applyHitEffect(8, weight, first);
                spawnKillSparks(first, second, totalDamage);
                if(first == player || second == player) {
                    CMidlet.PlaySound(5);
                }

                return true;
            }

            // When neither actor carries more than 5 damage, only pushes are applied. With phases
            // 2 and 1 and a rate gap above 10, both get a push of gap / 10 in one shared
            // direction; rates 35 and 12, for example, give a push of 2.
            if(first.damage <= 5 && second.damage <= 5) {
                if(first.phase == 2 && second.phase == 1) {
                    if(CMidlet.abs(first.rate - second.rate) > 10) {
                        int push = CMidlet.abs(first.rate - second.rate) / 10;
                        if(first.rate > second.rate) {
                            first.loseHealth(2, 1, null);
                            second.loseHealth(2, 1, null);
                            first.loseHealth(1, push, null);
                            second.loseHealth(1, push, null);
                        } else {
                            second.loseHealth(2, 1, null);
                            first.loseHealth(2, 1, null);
                            second.loseHealth(1, -push, null);
                            first.loseHealth(1, -push, null);
                        }
                    } else {
                        second.loseHealth(2, 1, null);
                        first.loseHealth(2, 1, null);
                    }

                    return true;
                }

                if(first.phase == 2) {
                    first.loseHealth(2, 1, null);
                    second.loseHealth(1, 1, null);
                    return true;
                }

                if(second.phase == 1) {
                    first.loseHealth(1, -1, null);
                    second.loseHealth(2, 1, null);
                    return true;
                }

                return true;
            }

            // Otherwise the side carrying more than 5 damage hits the other, and hitSparkAt is
            // reached through GameCanvas.gameWorld.
            if(first.damage > 5) {
                first.loseHealth(2, 1, null);
                second.loseHealth(4, 1, first);
                second.applyHitEffect(8, weight, first);
                GameCanvas.gameWorld.hitSparkAt(second);
                if(first == player || second == player) {
                    CMidlet.PlaySound(5);
                }

                return true;
            }

            if(second.damage > 5) {
                second.loseHealth(2, 1, null);
                first.loseHealth(4, -1, second);
                first.applyHitEffect(8, weight, second);
                GameCanvas.gameWorld.hitSparkAt(first);
                if(first == player || second == player) {
                    CMidlet.PlaySound(5);
                }

                return true;
            }

            return true;
        }

        return false;
    }

    /**
     * Flags and loads the menu images, then sets the screen: 1 is main, 2 points (with stats
     * reset), 3 stats, 4 the pause list in state 4, and 6 customising (with stats reset). It also
     * sets running so run's inner loop keeps ticking.
     */
    public final void startMenu(int screen) {
        clearImageFlags();
        markBackdropImages();
        markTrainingImages();
        imageLoaded[107] = true;
        if(screen == 6) {
            markPlayerImages();
            imageLoaded[66] = true;
        }

        loadImages();

        gameState = 2;
        menuScreen = screen;
        menuIndex = 0;
        if(menuScreen == 1) {
            menuItems = menuMain;
        }

        if(menuScreen == 2) {
            menuItems = menuPoints;
            player.resetStats();
        }

        if(menuScreen == 6) {
            menuItems = menuCustom;
            player.resetStats();
        }

        if(menuScreen == 3) {
            menuItems = menuStats;
        }

        if(menuScreen == 4) {
            menuItems = menuRestart;
            gameState = 4;
        }

        running = true;
    }

    /**
     * Checks the player against each enemy, and each pair of enemies once; starting j at i + 1
     * keeps a pair from being checked twice.
     */
    private void updateEnemyCollisions() {
        for(int i = 0; i < enemyCount; ++i) {
            collideActors(player, enemies[i].fighter);

            for(int j = i + 1; j < enemyCount; ++j) {
                collideActors(enemies[i].fighter, enemies[j].fighter);
            }
        }
    }

    /**
     * Clears per-tick hit state before any collision of the tick is resolved.
     */
    private static void beginFrameActors() {
        player.clearHitState();

        for(int i = 0; i < enemyCount; ++i) {
            enemies[i].fighter.clearHitState();
        }
    }

    private static void updatePickups() {
        for(int i = 0; i < pickupCount; ++i) {
            pickups[i].update();
        }
    }

    /**
     * For HIT_DURATION ms after markHit, applies effect 10 to the player and every enemy on every
     * third frame.
     */
    private static void updateStrikes() {
        if(now - lastHitTime < HIT_DURATION && frameCount % 3 == 0) {
            for(int i = 0; i < enemyCount; ++i) {
                enemies[i].fighter.applyHitEffect(10, 0, null);
            }

            player.applyHitEffect(10, 0, null);
        }
    }

    /**
     * The level ends once the player has been dead for 1000 ms or the enemies are gone. After
     * that, ticks only wait 1000 ms and call onLevelEnd, skipping all updates. Otherwise the order
     * is fixed: hit state is cleared and collisions resolved, then actors move and effects update,
     * and the camera follows last so it sees final positions.
     */
    private void updateGame() {
        if(player.dead && System.currentTimeMillis() - player.deathTime > 1000L && !levelEnded) {
            levelEnded = true;
            endingStart = System.currentTimeMillis();
        }

        if(levelEnded) {
            if(System.currentTimeMillis() - endingStart > 1000L) {
                onLevelEnd();
            }
            return;
        }

        beginFrameActors();
        updateEnemyCollisions();
        player.update();
        updateEnemies();
        updateSparks();
        updatePickups();
        updateClouds();
        updateShots();
        updateEffects();
        updateStrikes();
        updatePopups();
        updateCamera();
    }

    private static void updateShots() {
        for(int i = 0; i < shotCount; ++i) {
            shots[i].oscillateHeight();
        }
    }

    private static void updateEffects() {
        for(int i = 0; i < effectCount; ++i) {
            effects[i].advanceFrameSlow();
        }
    }

    /**
     * Same swap-remove as updatePopups. Flashes only advance their animation and are never removed
     * here.
     */
    private static void updateSparks() {
        for(int i = 0; i < sparkCount; ++i) {
            sparks[i].update();
            if(sparks[i].done) {
                Creature finished = sparks[i];
                sparks[i] = sparks[sparkCount - 1];
                sparks[sparkCount - 1] = finished;
                --sparkCount;
                --i;
            }
        }

        for(int i = 0; i < flashCount; ++i) {
            flashes[i].advanceFrameFast();
        }
    }

    private static void paintFlashes(Graphics g) {
        for(int i = 0; i < flashCount; ++i) {
            flashes[i].paintEffect(g);
        }
    }

    /**
     * armed selects which spark layer to draw; debris is drawn only with the armed layer.
     */
    private static void paintSparkLayer(Graphics g, boolean armed) {
        if(armed) {
            for(int i = 0; i < debrisCount; ++i) {
                debris[i].paint(g);
            }
        }

        for(int i = 0; i < sparkCount; ++i) {
            if(armed == sparks[i].armed) {
                sparks[i].paint(g);
            }
        }
    }

    /**
     * Midpoint of two actors, moved by half a sprite to reach the sprite centre.
     */
    private static int midX(Player first, Player second) {
        return (first.posX + second.posX) / 2 + Player.spriteWidth / 2;
    }

    private static int midY(Player first, Player second) {
        return (first.posY + second.posY) / 2 + Player.spriteHeight / 2;
    }

    /**
     * Scatters three sparks owned by the target around the midpoint, then adds a splash.
     */
    private void spawnHitSparks(Player attacker, Player target) {
        int x = midX(attacker, target);
        int y = midY(attacker, target);

        for(int i = 0; i < 3; ++i) {
            spawnSparkOwned(2, x + CMidlet.nextInt() % 20 - 10, y + CMidlet.nextInt() % 30 - 15, target);
        }

        sparkSplash(attacker, target);
    }

    private void spawnKillSparks(Player first, Player second, int totalDamage) {
        int x = midX(first, second);
        int y = midY(first, second);
        // Extra sparks grow with damage over the product of the rates: a total of 30 with rates 2
        // and 3 gives 60 / 6 = 10, so 13 sparks, still capped by the 50-spark pool.
        int extra = totalDamage * 2 / (first.rate * second.rate);

        for(int i = 0; i < 3 + extra; ++i) {
            spawnSpark(2, x + CMidlet.nextInt() % 20 - 10, y + CMidlet.nextInt() % 30 - 15);
        }

        sparkBounce(first, second);
    }

    /**
     * Spark at the actor's feet, at the right edge of the sprite when direction is 1.
     */
    public final void sparkJumpOver(Player actor) {
        int x = actor.posX;
        int y = actor.posY + Player.spriteHeight;
        if(actor.direction == 1) {
            x += Player.spriteWidth;
        }

        spawnSpark(5, x, y);
    }

    public final void sparkLand(Player actor) {
        int x = actor.posX;
        int y = actor.posY + Player.spriteHeight;
        if(actor.direction == 1) {
            x += Player.spriteWidth;
        }

        spawnSpark(6, x, y);
    }

    /**
     * Limited by the actor's cooldown; spawns one dust spark of type 6 or 8 near the centre of the
     * feet.
     */
    public final void sparkDust(Player actor) {
        if(!actor.passesCooldown()) {
            return;
        }

        int x = actor.posX;
        int y = actor.posY + Player.spriteHeight;
        int centerX = x + Player.spriteWidth / 2;
        int type = 6;
        if(CMidlet.nextInt() % 2 == 0) {
            type = 8;
        }

        spawnSpark(type, centerX + CMidlet.nextInt() % 20 - 10, y - CMidlet.nextInt() % 10 + 5);
    }

    private void sparkBounce(Player first, Player second) {
        spawnSpark(3, midX(first, second), midY(first, second) - Player.spriteHeight / 2);
    }

    public final void hitSparkAt(Player actor) {
        int x = actor.posX + Player.spriteWidth / 2;
        int y = actor.posY + Player.spriteHeight / 3;
        spawnSpark(3, x, y);

        for(int i = 0; i < 3; ++i) {
            spawnSpark(2, x + CMidlet.nextInt() % 20 - 10, y + CMidlet.nextInt() % 30 - 15);
        }
    }

    public final void sparkSmoke(Player actor) {
        int x = actor.posX + Player.spriteWidth / 2;
        int y = actor.posY + Player.spriteHeight / 3;

        for(int i = 0; i < 3; ++i) {
            spawnSpark(2, x + CMidlet.nextInt() % 20 - 10, y + CMidlet.nextInt() % 20 - 10);
        }
    }

    private void sparkSplash(Player first, Player second) {
        spawnSpark(4, midX(first, second), midY(first, second) - Player.spriteHeight / 2);
    }

    /**
     * Each tick function advances one mode and then redraws through repaintCanvas.
     */
    private void tickPauseMenu() {
        handleMenuInput();
        repaintCanvas();
    }

    private void tickScene() {
        updateScene();
        repaintCanvas();
    }

    private void tickLevel() {
        handleInput();
        updateGame();
        repaintCanvas();
    }

    private void tickTraining() {
        updateTrainingTimers();
        updateTraining();
        repaintCanvas();
    }

    /**
     * A menu choice that requested a restart skips the redraw of the old screen.
     */
    private void tickMenuScreen() {
        handleMenuInput();
        updateTraining();
        if(!restartRequested) {
            repaintCanvas();
        }
    }

    /**
     * Creates the toast on first use, then shows +1 centred with a sound.
     */
    private static void showPlusOne() {
        if(toast == null) {
            toast = new PopupText();
        }

        toast.show(2, 88, 104, "+1");
        CMidlet.PlaySound(8);
    }

    /**
     * A round passes as soon as presses reach the goal; if time runs out first, it passes only if
     * the goal was already met at that check.
     */
    private void updateTraining() {
        if(toast != null) {
            toast.update();
        }

        if(trainingActive) {
            if(System.currentTimeMillis() > trainingStartMark + trainingDurationMs) {
                trainingActive = false;
                trainingDone = true;
                passStart = System.currentTimeMillis();
                if(trainingPresses >= trainingGoal) {
                    trainingPassed = true;
                    showPlusOne();
                    return;
                }
            } else if(trainingPresses >= trainingGoal) {
                trainingPassed = true;
                trainingActive = false;
                trainingDone = true;
                passStart = System.currentTimeMillis();
                showPlusOne();
            }
        }
    }

    /**
     * Opens the pause list over the level, since state 4 makes paintScreen draw both.
     */
    public static void enterMenu() {
        gameState = 4;
        menuScreen = 4;
        menuIndex = 0;
        menuItems = menuRestart;
    }

    /**
     * Paces ticks by counting them per one-second window: a tick runs while frameTicks * 50 is
     * below the window's elapsed ms, about 20 per second. With 2 ticks done at 120 ms, 100 < 120
     * runs a third, and the next one waits until past 150 ms. A window older than 1000 ms is
     * reset, which drops any backlog.
     */
    public final void run() {
        initClouds();
        frameTicks = 0;
        lastTickTime = System.currentTimeMillis();

        while(true) {
            Thread.yield();
            // A restart request is seen only here, once the inner loop has ended because running
            // went false. startNextLevel sets running true again before the loop goes on.
            if(restartRequested) {
                Thread.yield();
                startNextLevel();
                restartRequested = false;
                frameTicks = 0;
                lastTickTime = System.currentTimeMillis();
            }

            // Within a tick, each gameState test reads the value left by the previous handler, so
            // a handler that switches modes can make a later handler run in the same tick.
            while(running) {
                now = System.currentTimeMillis();
                if(now - lastTickTime > 1000L) {
                    frameTicks = 0;
                    lastTickTime = now;
                }

                Thread.yield();
                if(frameTicks * 50 < now - lastTickTime) {
                    ++frameCount;
                    ++frameTicks;
                    if(gameState == 1 || gameState == 6) {
                        tickLevel();
                    }

                    if(gameState == 3) {
                        tickTraining();
                    }

                    if(gameState == 2) {
                        tickMenuScreen();
                    }

                    if(gameState == 4) {
                        tickPauseMenu();
                    }

                    if(gameState == 5) {
                        tickScene();
                    }
                }

                // When the menu displayable is no longer shown, the pause list opens.
                if(!((Displayable) CMidlet.Menu).isShown()) {
                    enterMenu();
                }
            }

            // With the loop stopped and menuMode set by exitToMenu, only redraws keep running, at
            // the same pace.
            if(GameCanvas.menuMode) {
                now = System.currentTimeMillis();
                if(now - lastTickTime > 1000L) {
                    frameTicks = 0;
                    lastTickTime = now;
                }

                Thread.yield();
                if(frameTicks * 50 < now - lastTickTime) {
                    ++frameTicks;
                    now = System.currentTimeMillis();
                    repaintCanvas();
                }
            }
        }
    }

    /**
     * A win advances the level and grants a training; a loss replays the same level. Winning level
     * 11 makes levelNumber 12, which submits the score and leaves for the menu.
     */
    private void onLevelEnd() {
        if(!player.dead) {
            ++levelNumber;
            ++trainingsLeft;
        }

        saveProgress();
        if(levelNumber == 12) {
            GameCanvas.insertScore(player.score);
            exitToMenu();
            return;
        }

        startMenu(1);
        levelEnded = false;
    }

    /**
     * Each cell flagged 512 gets a flash effect near its centre: the cell at index 7 with mapWidth
     * 5 is col 2, row 1, placed at x 226.
     */
    private void spawnCoins() {
        for(int i = 0; i < mapWidth * mapHeight; ++i) {
            if(tileFlags[i] == 512) {
                spawnFlash(25, i % mapWidth * TILE_SIZE_X + 46, i / mapWidth * TILE_SIZE_Y + 50 + CMidlet.nextInt() % 10);
                markFlashImages();
            }
        }
    }

    /**
     * Reads resource /176/<level>. It holds two bytes for height and width, then per-cell ground,
     * cover and layer bytes and per-cell int flags. Int-counted lists follow for addEnemyBlock,
     * addEffect, addHazard, addFlyer, addDebris (three ints each) and spawnPickup (col, row,
     * type), then spawn points. A read error is printed, keeping whatever was read so far.
     */
    private void loadLevel(int level) {
        try {
            DataInputStream stream = new DataInputStream(CMidlet.Instance.getClass().getResourceAsStream("/176/" + Integer.toString(level)));
            mapHeight = stream.readByte();
            mapWidth = stream.readByte();

            for(int i = 0; i < mapWidth * mapHeight; ++i) {
                tileGround[i] = stream.readByte();
            }

            for(int i = 0; i < mapWidth * mapHeight; ++i) {
                tileCover[i] = stream.readByte();
            }

            // the bottom row is always covered
            for(int i = 0; i < mapWidth; ++i) {
                if(tileCover[i + (mapHeight - 1) * mapWidth] == 0) {
                    tileCover[i + (mapHeight - 1) * mapWidth] = 50;
                }
            }

            for(int i = 0; i < mapWidth * mapHeight; ++i) {
                tileLayer[i] = stream.readByte();
            }

            for(int i = 0; i < mapWidth * mapHeight; ++i) {
                tileFlags[i] = stream.readInt();
            }

            int blockCount = stream.readInt();
            for(int i = 0; i < blockCount; ++i) {
                // Level 3's blocks are placed one row higher than the file gives. Java evaluates
                // the two readInt calls left to right, so col comes first.
                if(level == 3) {
                    addEnemyBlock(stream.readInt(), stream.readInt() - 1);
                } else {
                    addEnemyBlock(stream.readInt(), stream.readInt());
                }
            }

            int effectTotal = stream.readInt();
            for(int i = 0; i < effectTotal; ++i) {
                addEffect(stream.readInt(), stream.readInt());
            }

            int hazardTotal = stream.readInt();
            for(int i = 0; i < hazardTotal; ++i) {
                addHazard(stream.readInt(), stream.readInt());
            }

            int flyerTotal = stream.readInt();
            for(int i = 0; i < flyerTotal; ++i) {
                addFlyer(stream.readInt(), stream.readInt());
            }

            int debrisTotal = stream.readInt();
            for(int i = 0; i < debrisTotal; ++i) {
                addDebris(stream.readInt(), stream.readInt(), stream.readInt());
            }

            int pickupTotal = stream.readInt();
            for(int i = 0; i < pickupTotal; ++i) {
                spawnPickup(stream.readInt(), stream.readInt(), stream.readInt());
            }

            // spawnCols and spawnRows hold 10 entries, so at most 10 spawn points fit.
            int spawnTotal = stream.readInt();
            for(int i = 0; i < spawnTotal; ++i) {
                spawnCols[i] = stream.readInt();
                spawnRows[i] = stream.readInt();
            }

            spawnCount = spawnTotal;
            spawnIndex = 0;
            // Regular levels start handing out spawn points from a random index; scenes start at
            // 0, so their layout is fixed.
            if(gameState == 1) {
                spawnIndex = CMidlet.nextInt() % spawnCount;
            }

            markLevelImages();
            stream.close();
            spawnCoins();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // levelStart is set even after a failed read, which starts the level's timers.
        levelStart = System.currentTimeMillis();
    }

    /**
     * Flags every layer image the map uses, so the next loadImages fetches it.
     */
    private static void markLevelImages() {
        for(int i = 0; i < mapHeight * mapWidth; ++i) {
            int image;
            if((image = layerValue(i % mapWidth, i / mapWidth)) > 0) {
                imageLoaded[image] = true;
            }
        }
    }

    private static void randomizePosition(Player actor) {
        actor.posX = CMidlet.nextInt() % ((mapWidth - 1) * TILE_SIZE_X);
        actor.posY = CMidlet.nextInt() % ((mapHeight - 1) * TILE_SIZE_Y);
    }

    /**
     * Returns null when all 10 enemy slots are taken; otherwise the new enemy stands at x, y.
     */
    private Enemy spawnEnemy(int x, int y) {
        if(enemyCount < 10) {
            enemies[enemyCount] = new Enemy();
            randomizePosition(enemies[enemyCount].fighter);
            enemies[enemyCount].fighter.posX = x;
            enemies[enemyCount].fighter.posY = y;
            ++enemyCount;
            return enemies[enemyCount - 1];
        }
        return null;
    }

    /**
     * spawnX reads the current spawn point without moving on, while spawnY reads it and then
     * advances. A call written as f(spawnX(), spawnY()) therefore takes both values from the same
     * point, because Java evaluates arguments left to right; reversing the order would mix two
     * points.
     */
    private static int spawnX() {
        return spawnCols[spawnIndex] * TILE_SIZE_X + 45;
    }

    private static int spawnY() {
        int y = spawnRows[spawnIndex] * TILE_SIZE_Y;
        spawnIndex = (spawnIndex + 1) % spawnCount;
        return y;
    }

    /**
     * The player has already taken one spawn point through resetPosition, so spawnCount - 1
     * enemies take the rest, each point once. With 4 points and spawnIndex 2, the player gets 2
     * and the enemies get 3, 0 and 1. An enemy's level sums the player's three levels, trainings
     * left, a random part below levelNumber, and 1. On level 1, the first enemy starts at half
     * health.
     */
    private void spawnOpening() {
        if(gameState == 1) {
            int count = spawnCount - 1;

            for(int i = 0; i < count; ++i) {
                Enemy enemy = spawnEnemy(spawnX(), spawnY());
                int level = levelNumber;
                enemy.setLevel(player.rateLevel + player.forceLevel + player.healthLevel + trainingsLeft + CMidlet.nextInt() % level + 1);
                if(i == 0) {
                    // Only the first enemy passes this game to Enemy.attachGame.
                    Enemy.attachGame(this);
                }
            }

            if(levelNumber == 1) {
                enemies[0].fighter.health = enemies[0].fighter.health / 2;
            }
        }
    }

    /**
     * Scene foes start with reduced health and face direction 2. In scene 102 the second foe
     * stands 45 px to the left of its spawn point.
     */
    private void spawnSceneFoes() {
        if(levelNumber == 100) {
            Enemy enemy = spawnEnemy(spawnX(), spawnY());
            Thread.yield();
            enemy.fighter.resetState();
            enemy.fighter.health = enemy.fighter.health / 10;
            enemy.fighter.direction = 2;
        }

        if(levelNumber == 101) {
            Enemy enemy = spawnEnemy(spawnX(), spawnY());
            Thread.yield();
            enemy.fighter.resetState();
            enemy.fighter.health = enemy.fighter.health / 10;
            enemy.fighter.direction = 2;
        }

        if(levelNumber == 102) {
            Enemy enemy = spawnEnemy(spawnX(), spawnY());
            Thread.yield();
            enemy.fighter.resetState();
            enemy.fighter.health = 6;
            enemy.fighter.direction = 2;
            Enemy second;
            (second = spawnEnemy(spawnX(), spawnY())).fighter.resetState();
            second.fighter.posX -= 45;
            second.fighter.health = 12;
            second.fighter.direction = 2;
        }
    }

    /**
     * Each placement helper converts tile units to pixels with its own offset, skips the request
     * once its pool of 5 is full, and flags that kind's images.
     */
    private void addDebris(int col, int row, int type) {
        if(debrisCount < 5) {
            debris[debrisCount].setup(type, col * TILE_SIZE_X + 10, (row + 1) * TILE_SIZE_Y + 10);
            ++debrisCount;
            markDebrisImages();
        }
    }

    /**
     * Hazard placements fill the shots pool with type 14, which paintShots and updateShots then
     * handle.
     */
    private void addHazard(int col, int row) {
        if(shotCount < 5) {
            shots[shotCount].setup(14, col * TILE_SIZE_X + 10, row * TILE_SIZE_Y + 12);
            ++shotCount;
            markShotImages();
        }
    }

    private void addEffect(int col, int row) {
        if(effectCount < 5) {
            effects[effectCount].setup(17, col * TILE_SIZE_X + 40, row * TILE_SIZE_Y + 24);
            ++effectCount;
            markEffectImages();
        }
    }

    private void addFlyer(int col, int row) {
        if(flyerCount < 5) {
            flyers[flyerCount].setup(16, col * TILE_SIZE_X + 25, row * TILE_SIZE_Y + 12);
            flyers[flyerCount].frameDelays = spawnSlots[flyerCount];
            flyers[flyerCount].randomizeDelays();
            ++flyerCount;
            markFlyerImages();
        }
    }

    /**
     * A block takes a slot from the spark pool, is also listed in hazards, and gets six children.
     */
    private void addEnemyBlock(int col, int row) {
        if(hazardCount < 5) {
            sparks[sparkCount].setup(11, col * TILE_SIZE_X + 25, (row + 1) * TILE_SIZE_Y + 10);
            Creature block = sparks[sparkCount];
            hazards[hazardCount++] = block;
            ++sparkCount;

            for(int i = 0; i < 6; ++i) {
                block.spawnChild();
            }

            markBlockImages();
        }
    }

    /**
     * Empties every pool by zeroing its count, keeping the pooled objects for reuse, while enemy
     * references are dropped.
     */
    private static void resetLevel() {
        hazardCount = 0;
        flashCount = 0;
        effectCount = 0;
        shotCount = 0;
        flyerCount = 0;
        popupCount = 0;
        pickupCount = 0;
        debrisCount = 0;
        sparkCount = 0;

        for(int i = 0; i < enemyCount; ++i) {
            enemies[i] = null;
        }

        enemyCount = 0;
        System.gc();
    }

    /**
     * Drives scripted scenes by setting the player's inputs directly instead of reading keys, then
     * runs the same update steps as a level, minus pickups, shots, effects and popups. Once no
     * enemies remain, menuWaitUntil is pushed 1000 ms ahead, which ends playScene's loop.
     */
    private void updateScene() {
        switch(levelNumber) {
        case 100:
            if(player.direction == 2) {
                player.direction = 1;
            }

            if(enemyCount > 0) {
                enemies[0].updateScripted();
                // Scene 100 walks the player left toward the enemy while standing (velocityY 0) to
                // its right.
                if(player.posX > enemies[0].fighter.posX && player.velocityY == 0) {
                    player.leftPressed = true;
                }
            }

            if(enemyCount == 0) {
                menuWaitUntil = System.currentTimeMillis() + 1000L;
            }
            break;
        case 101:
            if(enemyCount > 0) {
                if(player.direction == 2) {
                    player.direction = 1;
                }

                enemies[0].updateScripted();
                if(player.posX > enemies[0].fighter.posX) {
                    if(player.posX < 370) {
                        // pressCount lets launchAway happen only once per scene; in state 3 the
                        // player attacks.
                        if(player.state == 1 && pressCount == 0) {
                            player.launchAway();
                            ++pressCount;
                        }

                        if(player.state == 3) {
                            player.attacking = true;
                        }
                    }

                    if(player.velocityY == 0) {
                        player.leftPressed = true;
                    }
                }
            }

            if(enemyCount == 0) {
                menuWaitUntil = System.currentTimeMillis() + 1000L;
            }
            break;
        case 102:
            if(enemyCount > 0) {
                if(player.direction == 2) {
                    player.direction = 1;
                }

                enemies[0].updateScripted();
                if(enemyCount > 1) {
                    enemies[1].updateScripted();
                }

                if(player.posX < 370) {
                    if(player.state == 1 && pressCount == 0) {
                        player.launchAway();
                        ++pressCount;
                    }

                    if(player.state == 3) {
                        player.attacking = true;
                    }
                }

                // After any strike has landed, pressCount 2 stops both the launch and the walk.
                if(lastHitTime > 0L) {
                    pressCount = 2;
                }

                if(pressCount == 0) {
                    player.leftPressed = true;
                }
            }

            if(enemyCount == 0) {
                menuWaitUntil = System.currentTimeMillis() + 1000L;
            }
            break;
        default:
            break;
        }

        beginFrameActors();
        updateEnemyCollisions();
        player.update();
        updateEnemies();
        updateClouds();
        updateSparks();
        updateStrikes();
        updateCamera();
    }

    /**
     * Runs a scene in its own loop inside the caller. It loads the scene's map, places the player
     * and foes, loads images, then ticks at the same 50 ms pace as run until updateScene sets
     * menuWaitUntil. Setting menuWaitUntil to 0 lets the loop start, since now holds a past time.
     */
    private void playScene(int step) {
        pressCount = 0;
        gameState = 5;
        loadLevel(levelNumber);
        player.resetPosition(spawnX(), spawnY());
        setCamera(player.posX, player.posY);
        spawnSceneFoes();
        setFollowed(player);
        markBackgroundImages(0);
        markCoreImages();
        markPlayerImages();
        if(levelNumber == 100) {
            imageLoaded[66] = true;
        }

        markSparkImages();
        imageLoaded[IMG_MENU_ARROW] = true;
        loadImages();

        menuWaitUntil = 0L;

        // play the scripted scene until it asks to stop
        while(now > menuWaitUntil) {
            // The loop test uses the now of the previous pass, so once updateScene sets
            // menuWaitUntil to the current time plus 1000, the next test fails at once.
            now = System.currentTimeMillis();
            if(now - lastTickTime > 1000L) {
                frameTicks = 0;
                lastTickTime = now;
            }

            Thread.yield();
            if(frameTicks * 50 < now - lastTickTime) {
                handleInput();
                Thread.yield();
                updateScene();
                Thread.yield();
                repaintCanvas();
                ++frameTicks;
                ++frameCount;
            }
        }
    }

    /**
     * Rebuilds the world for the next run of the loop: flags and pools are cleared, then either
     * level 66 (state 6) or the current level is set up, with intro scenes played first where due.
     */
    private void startNextLevel() {
        clearImageFlags();
        resetLevel();
        if(gameState == 6) {
            loadLevel(66);
            player.resetPosition(spawnX(), spawnY());
            setCamera(player.posX, player.posY);
            spawnOpening();
            setFollowed(player);
            markBackgroundImages(0);
            markCoreImages();
            markPlayerImages();
            markSparkImages();
            imageLoaded[IMG_MENU_ARROW] = true;
            imageLoaded[IMG_TRANSFORM_FX] = true;
            imageLoaded[158] = true;
            imageLoaded[157] = true;
            loadImages();
            levelEnded = false;
            running = true;
            levelStart = System.currentTimeMillis();
            return;
        }

        // The first level is preceded once by scripted level 100. introStep then moves 0 -> 100 ->
        // 101 -> 102, so levels 2 and 3 get their scenes (101, 102) only once each. levelNumber is
        // swapped to the scene number because loadLevel, updateScene and paintTutorialText all
        // key on it.
        if(introStep == 0) {
            levelNumber = 100;
            playScene(1);
            clearImageFlags();
            resetLevel();
            introStep = 100;
            levelNumber = 1;
            gameState = 1;
            clearImageFlags();
            resetLevel();
        }

        if(introStep == 100 && levelNumber == 2) {
            levelNumber = 101;
            System.out.println("Rolik " + levelNumber);
            playScene(2);
            clearImageFlags();
            resetLevel();
            introStep = 101;
            levelNumber = 2;
            gameState = 1;
            clearImageFlags();
            resetLevel();
        }

        if(introStep == 101 && levelNumber == 3) {
            levelNumber = 102;
            playScene(3);
            clearImageFlags();
            resetLevel();
            introStep = 102;
            levelNumber = 3;
            gameState = 1;
            clearImageFlags();
            resetLevel();
        }

        loadLevel(levelNumber);
        player.resetPosition(spawnX(), spawnY());
        setCamera(player.posX, player.posY);
        spawnOpening();
        setFollowed(player);
        markBackgroundImages(0);
        markCoreImages();
        markPlayerImages();
        markSparkImages();
        imageLoaded[IMG_MENU_ARROW] = true;
        imageLoaded[IMG_TRANSFORM_FX] = true;
        loadImages();
        levelEnded = false;
        running = true;
        levelStart = System.currentTimeMillis();
    }

    /**
     * Starts the window in which updateStrikes acts.
     */
    public static void markHit() {
        lastHitTime = System.currentTimeMillis();
    }

    /**
     * Stopping the inner loop lets run see restartRequested and start the level again.
     */
    private void restartGame() {
        running = false;
        Thread.yield();
        quitToMenu();
    }

    /**
     * Reads keys by edge detection: a key is newly pressed when its bit is set in keyState but not
     * in lastKeyCode, which is set to keyState at the end. The menu key opens the pause list. The
     * star key and bit 0x1000 are swallowed, each clearing both key fields so no other key acts
     * that tick.
     */
    private void handleInput() {
        if((GameCanvas.lastKeyCode & KEY_MENU) == 0 && (GameCanvas.keyState & KEY_MENU) != 0) {
            GameCanvas.keyState = KEY_NONE;
            GameCanvas.lastKeyCode = KEY_NONE;
            enterMenu();
            return;
        }

        if((GameCanvas.lastKeyCode & KEY_STAR) == 0 && (GameCanvas.keyState & KEY_STAR) != 0) {
            GameCanvas.keyState = KEY_NONE;
            GameCanvas.lastKeyCode = KEY_NONE;
            return;
        }

        if((GameCanvas.lastKeyCode & 0x1000) == 0 && (GameCanvas.keyState & 0x1000) != 0) {
            GameCanvas.keyState = KEY_NONE;
            GameCanvas.lastKeyCode = KEY_NONE;
            return;
        }

        // Held keys set the movement flags every tick; KEY_DOWN records lastFireTime only on the
        // tick attacking turns on.
        if((GameCanvas.keyState & KEY_LEFT) != 0) {
            player.leftPressed = true;
        } else {
            player.leftPressed = false;
        }

        if((GameCanvas.keyState & KEY_RIGHT) != 0) {
            player.rightPressed = true;
        } else {
            player.rightPressed = false;
        }

        if((GameCanvas.keyState & KEY_DOWN) != 0) {
            if(!player.attacking) {
                lastFireTime = System.currentTimeMillis();
            }

            player.attacking = true;
        } else {
            player.attacking = false;
        }

        // Returning here leaves lastKeyCode unchanged. While only KEY_DOWN is held on the ground
        // this branch is taken every tick, and the press/release checks below do not run.
        if(GameCanvas.keyState == KEY_DOWN && GameCanvas.lastKeyCode == 0 && player.state == 1) {
            return;
        }

        // Starts the launch only on a fresh KEY_UP press, on the ground, and more than 10 ms
        // after jumpStart. Releasing the key calls settle.
        if((GameCanvas.keyState & KEY_UP) != 0 && (GameCanvas.lastKeyCode & KEY_UP) == 0 && player.state == 1 && System.currentTimeMillis() - jumpStart > 10L) {
            System.out.println("start jump");
            player.launchAway();
        }

        if((GameCanvas.lastKeyCode & KEY_UP) != 0 && (GameCanvas.keyState & KEY_UP) == 0) {
            player.settle();
        }

        // A diagonal key works only when it is the sole key, pressed from no keys, on the ground:
        // it sets the facing and launches. Releasing it to no keys settles the player.
        if(GameCanvas.keyState == KEY_UP_LEFT && GameCanvas.lastKeyCode == 0 && player.state == 1) {
            player.direction = 1;
            player.launchAway();
        }

        if(GameCanvas.keyState == KEY_UP_RIGHT && GameCanvas.lastKeyCode == 0 && player.state == 1) {
            player.direction = 2;
            player.launchAway();
        }

        if(GameCanvas.lastKeyCode == KEY_UP_LEFT && GameCanvas.keyState == 0) {
            player.settle();
        }

        if(GameCanvas.lastKeyCode == KEY_UP_RIGHT && GameCanvas.keyState == 0) {
            player.settle();
        }

        GameCanvas.lastKeyCode = GameCanvas.keyState;
    }

    /**
     * Up and down move the selection with wrapping: with 6 items, up from 0 gives (0 + 6 - 1) % 6
     * = 5. Select runs the item. Each of these clears both key fields, so holding a key acts once.
     */
    private void handleMenuInput() {
        if((GameCanvas.lastKeyCode & KEY_DOWN) == 0 && (GameCanvas.keyState & KEY_DOWN) != 0) {
            GameCanvas.keyState = KEY_NONE;
            GameCanvas.lastKeyCode = KEY_NONE;
            menuIndex = (menuIndex + 1) % menuItems.length;
            return;
        }

        if((GameCanvas.lastKeyCode & KEY_UP) == 0 && (GameCanvas.keyState & KEY_UP) != 0) {
            GameCanvas.keyState = KEY_NONE;
            GameCanvas.lastKeyCode = KEY_NONE;
            menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
            return;
        }

        if((GameCanvas.lastKeyCode & KEY_SELECT) == 0 && (GameCanvas.keyState & KEY_SELECT) != 0) {
            GameCanvas.keyState = KEY_NONE;
            GameCanvas.lastKeyCode = KEY_NONE;
            activateMenuItem();
            return;
        }
    }

    /**
     * Level 4, for example, asks for 29 presses.
     */
    private static int trainingGoalCalc() {
        return 25 + levelNumber;
    }

    /**
     * Spends one training and resets the round, then flags and loads the backdrop, menu, key-hint
     * and stat-specific images. Every stat gets 12000 ms; the caller checks trainingsLeft.
     */
    private void startTrainingRound(int stat) {
        --trainingsLeft;
        trainingStat = stat;
        gameState = 3;
        trainingStart = System.currentTimeMillis();
        trainingPresses = 0;
        trainingPassed = false;
        trainingActive = false;
        trainingDone = false;
        trainingGoal = trainingGoalCalc();
        clearImageFlags();
        markBackdropImages();
        markTrainingImages();
        markTrainingKeyImages();
        CMidlet.StopMusic();
        long duration = 12000L;

        switch(trainingStat) {
        case 1:
            trainingDurationMs = duration;
            trainingKeys = trainingKeysStrength;
            imageLoaded[66] = true;
            imageLoaded[124] = true;
            break;
        case 2:
            trainingDurationMs = duration;
            trainingKeys = trainingKeysSpeed;
            imageLoaded[46] = true;
            imageLoaded[47] = true;
            imageLoaded[48] = true;
            imageLoaded[73] = true;
            imageLoaded[74] = true;
            break;
        case 3:
            trainingDurationMs = duration;
            trainingKeys = trainingKeysStamina;
            imageLoaded[42] = true;
            imageLoaded[44] = true;
            imageLoaded[45] = true;
            imageLoaded[47] = true;
            for(int i = 0; i < 3; ++i) {
                imageLoaded[125 + i] = true;
            }
            break;
        default:
            break;
        }

        loadImages();
    }

    /**
     * Matches the selected label by reference against literals. The tests are separate ifs, so a
     * branch that swaps menuItems changes what later tests see, which is why the startMenu(3) and
     * startMenu(2) branches return.
     */
    private void activateMenuItem() {
        if(menuItems[menuIndex] == "\u041d\u0430\u0447\u0430\u0442\u044c \u0431\u043e\u0439") {
            running = false;
            Thread.yield();
            CMidlet.StopMusic();
            quitToMenu();
        }

        if(menuItems[menuIndex] == "\u0411\u043e\u0439 \u043d\u0430 \u0432\u044b\u0436\u0438\u0432\u0430\u043d\u0438\u0435") {
            running = false;
            Thread.yield();
            CMidlet.StopMusic();
            requestEnding();
        }

        if(menuItems[menuIndex] == "\u041f\u0440\u043e\u043a\u0430\u0447\u043a\u0430 \u0421\u0438\u043b\u044b" && trainingsLeft > 0) {
            startTrainingRound(1);
        }

        if(menuItems[menuIndex] == "\u041f\u0440\u043e\u043a\u0430\u0447\u043a\u0430 \u0421\u043a\u043e\u0440\u043e\u0441\u0442\u0438" && trainingsLeft > 0) {
            startTrainingRound(2);
        }

        if(menuItems[menuIndex] == "\u041f\u0440\u043e\u043a\u0430\u0447\u043a\u0430 \u0412\u044b\u043d\u043e\u0441\u043b\u0438\u0432\u043e\u0441\u0442\u0438" && trainingsLeft > 0) {
            startTrainingRound(3);
        }

        if(menuItems[menuIndex] == "\u0421\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u043a\u0430") {
            startMenu(3);
            return;
        }

        if(menuItems[menuIndex] == "\u041d\u0430\u0437\u0430\u0434") {
            if(menuScreen == 3) {
                startMenu(1);
            } else if(menuScreen == 1) {
                pauseGame();
            }
        }

        // This literal holds a plain letter where the last menuCustom label uses an escape, so it
        // matches only the menuRestart entry, and the similar test further down matches only the
        // menuCustom one.
        if(menuItems[menuIndex] == "\u041f\u0440o\u0434\u043e\u043b\u0436\u0438\u0442\u044c") {
            gameState = 1;
        }

        if(menuItems[menuIndex] == "\u0420\u0435\u0441\u0442\u0430\u0440\u0442") {
            restartGame();
        }

        if(menuItems[menuIndex] == "\u0417\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u044c") {
            startMenu(1);
        }

        if(menuItems[menuIndex] == "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0432\u043e\u043b\u043e\u0441\u044b") {
            player.cycleHairStyle();
        }

        if(menuItems[menuIndex] == "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u043a\u043e\u0441\u0442\u044e\u043c") {
            player.cycleBootStyle();
        }

        if(menuItems[menuIndex] == "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0441\u0430\u043f\u043e\u0433\u0438") {
            player.cycleHatStyle();
        }

        if(menuItems[menuIndex] == "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c") {
            startMenu(2);
            return;
        }

        // Each stat label costs one score point, raises that stat and saves. When the last point
        // is spent, the screen is redrawn and the main menu opens.
        int pointsBefore = player.score;
        if(menuItems[menuIndex] == "\u0421\u0438\u043b\u0430" && player.score > 0) {
            --player.score;
            player.upgrade(0, 1);
            saveProgress();
        }

        if(menuItems[menuIndex] == "\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c" && player.score > 0) {
            --player.score;
            player.upgrade(1, 1);
            saveProgress();
        }

        if(menuItems[menuIndex] == "\u0412\u044b\u043d\u043e\u0441\u043b\u0438\u0432\u043e\u0441\u0442\u044c" && player.score > 0) {
            --player.score;
            player.upgrade(2, 1);
            saveProgress();
        }

        if(player.score == 0 && pointsBefore > 0) {
            repaintCanvas();
            Thread.yield();
            startMenu(1);
            saveProgress();
        }
    }

    /**
     * Saves, reloads the menu image set and pauses the midlet.
     */
    private void pauseGame() {
        saveProgress();
        startLevel();
        CMidlet.Instance.pauseApp();
    }

    /**
     * Gives control back to the menu. running false ends the game loop, and menuMode makes run
     * keep only the refresh ticking.
     */
    private void exitToMenu() {
        saveProgress();
        startLevel();
        System.gc();
        CMidlet.Menu.showMainMenu();
        GameCanvas.needsClear = true;
        GameCanvas.menuMode = true;
        running = false;
        CMidlet.ReplayMusic();
        CMidlet.Menu.repaintAndWait();
    }

    /**
     * Handles training keys. After the 3000 ms intro, any key starts the timed phase; 2000 ms
     * after the result, any key applies the upgrade if passed (stat 1 raises index 0) and returns
     * to the main menu. A press counts only from a no-key state and only if it is the expected
     * key: with the strength keys, press 0 must be KEY_DOWN, press 1 KEY_UP, and press 2 KEY_DOWN
     * again.
     */
    private void updateTrainingTimers() {
        if(System.currentTimeMillis() - trainingStart > 3000L && !trainingActive && !trainingDone && GameCanvas.keyState != 0) {
            trainingStartMark = System.currentTimeMillis();
            trainingActive = true;
            trainingDone = false;
        }

        if(trainingDone && System.currentTimeMillis() - passStart > 2000L && GameCanvas.keyState != 0) {
            if(trainingPassed) {
                player.upgrade(trainingStat - 1, 1);
            }

            startMenu(1);
            GameCanvas.lastKeyCode = KEY_NONE;
            GameCanvas.keyState = KEY_NONE;
            return;
        }

        if(trainingActive && !trainingDone && GameCanvas.keyState != KEY_NONE && GameCanvas.lastKeyCode == KEY_NONE && GameCanvas.keyState == trainingKeys[trainingPresses % trainingKeys.length]) {
            ++trainingPresses;
        }

        GameCanvas.lastKeyCode = GameCanvas.keyState;
    }

    private static void saveProgress() {
        GameCanvas.saveProgress();
    }

    private static void repaintCanvas() {
        CMidlet.Menu.repaintAndWait();
    }

    /**
     * Draws the whole image mirrored (transform 2 is Sprite.TRANS_MIRROR), anchored by its
     * bottom-right corner.
     */
    public static void drawImageRegion(Graphics g, Image image, int x, int y) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, 40);
    }
}
