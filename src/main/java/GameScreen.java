/*
 * A full-screen Canvas that runs a downhill side-scrolling game, a single-key menu, options, help
 * and about screens, and the game-over screen. A dedicated thread in run() loops on frames of at
 * least 70 ms. Each frame it consumes the one key code left in pendingKey, advances the state
 * machine chosen by screenState (0 splash, 1 menu, 2 play, 3 options, 4 help, 5 about, 7 game
 * over) and requests a repaint. The event callbacks mostly translate touches and keys into
 * pendingKey and selectedItem. paint() reads the same fields and also writes some of them, such as
 * hit, readyToJump and screenState. saveGame() and loadGame() exchange one fixed-order record in
 * the record store named "record", and the two field orders must stay identical.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so the same object is both the drawing surface and the body of gameThread, sharing
 * every field below between the event thread and the game loop.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Three plain bridge segments laid out as a staircase, one image width left and 100 px lower
     * each; only stage 1 moves and draws them, while the star key shifts them in any state.
     */
    private Obstacle[] bridges;
    /**
     * Seven scrolling items: index 0 is the collidable rock or log drawn with obstacleSprite, 1 is
     * the cactus, 2 to 5 carry line1 to line4, and 6 is the tree drawn over everything.
     */
    private Obstacle[] obstacles;
    /**
     * Static but reassigned by every constructor call; it supplies the random start offsets and
     * the choice of power-up.
     */
    private static Random random;
    private Player hillPlayer = null;
    private Player blastPlayer = null;
    /**
     * A null stream doubles as the "player not yet created" test in startHillSoundLoop, so the
     * looping player is built at most once while the stream stays set.
     */
    private InputStream hillStream = null;
    private InputStream blastStream;
    /**
     * When true, the frame loop stops adding wall-clock time to elapsedMillis; set on every return
     * to the menu and cleared by Continue and New.
     */
    private boolean paused = false;
    /**
     * Timestamp of the previous frame, kept even while paused so the next delta starts from the
     * latest frame rather than from the moment of pausing.
     */
    private long lastTickMillis;
    /**
     * Accumulated play time in milliseconds; paint derives minutes and seconds from it on every
     * play frame.
     */
    private int elapsedMillis;
    private int minutes;
    private int seconds;
    /**
     * 0 splash, 1 menu, 2 play, 3 options, 4 help, 5 about, 7 game over; no shown code sets 6, and
     * paint returns for it after the orange fill.
     */
    private int screenState;
    private int screenWidth;
    private int screenHeight;
    /**
     * Remaining shielded hits for power 0, counted down to zero before the shield ends; it is
     * reset to 2 in most places and set to 3 when power 0 is picked up.
     */
    private int powerCount = 2;
    /**
     * 0 is the rocky slope and 1 the bridge stage; play switches from 0 to 1 once, and only New
     * Game or loading a record sets it back.
     */
    private int stage = 0;
    /**
     * Holds the last key code stored by keyPressed until the game loop reads and clears it, so at
     * most one key per frame is acted on and a later key in the same frame replaces an earlier
     * one.
     */
    private int pendingKey = 0;
    /**
     * 21 and 22 are compared with Math.abs of the incoming code, and keyPressed also accepts -6
     * and -7 for the same two actions.
     */
    private int leftSoftKey = 21;
    private int rightSoftKey = 22;
    /**
     * Frames of play counted only while not hit, so every schedule keyed on it pauses during a
     * hit: stage change at 1200, power item every 400, stone every 200 or 150, and brick bridge
     * after 600.
     */
    private int tick;
    /**
     * playerX rests at (640 - 100) >> 1 = 270 and playerY rests on the ground line, 129 on stage 0
     * and 134 on stage 1; jumps move only playerY.
     */
    private int playerX;
    private int playerY;
    private int power2X;
    private int power2Y;
    private int power3X;
    private int power3Y;
    /**
     * Parking spot for the power item while hidden; every reset returns it to (-40, 65) so the
     * next appearance starts just off the left edge.
     */
    private int powerItemX;
    private int powerItemY;
    /**
     * Frames since the last state change, incremented once per frame in every state and reset by
     * hits, pickups and power expiry; most timeouts below compare against it.
     */
    private int stateTimer;
    private int stoneX;
    private int stoneY;
    /**
     * Position of the breakable bridge; -320 parks it off-screen, and while brickBridgeIndex is
     * set it copies the position of the bridge it replaces.
     */
    private int brickBridgeX;
    private int brickBridgeY;
    private int score;
    /**
     * Index into bridges of the segment drawn as the brick bridge, or -1 when none is.
     */
    private int brickBridgeIndex = -1;
    private int lifeCount = 20;
    /**
     * -1 means nothing selected; the menu uses 0 Continue to 5 Exit and the options screen uses 0
     * sound and 1 vibration.
     */
    private int selectedItem = -1;
    /**
     * Reused within a frame: first the frame start time, then the frame's duration, which decides
     * how long the loop sleeps.
     */
    private long frameStartMillis;
    /**
     * True in the plain running state with no active power; collision handling, sprite choice and
     * jump animation all branch on it, and paint rewrites it while the player blinks.
     */
    private boolean readyToJump = true;
    /**
     * Three mutually exclusive powers: 0 gives a higher jump and absorbs hits via powerCount,
     * while 1 and 2 skip all obstacle and stone collisions and block some jump keys.
     */
    private boolean[] powerUps = new boolean[3];
    /**
     * Two jump phases moving 14 px per frame; rising flips to falling at the jump's top and
     * falling ends on landing.
     */
    private boolean rising = false;
    private boolean falling = false;
    private boolean stoneActive = false;
    /**
     * Set by a collision; while true the world stops scrolling and tick stops counting, and paint
     * clears it once the hit animation has run 12 frames.
     */
    private boolean hit = false;
    private boolean powerItemVisible = false;
    /**
     * True while a brick bridge is placed on one of the segments; it also decides where the log
     * respawns and whether the stone can drop through.
     */
    private boolean bridgeActive = false;
    /**
     * Switches the stone from sliding (15 left, 5 down per frame) to dropping (5 left, 15 down)
     * after it meets the brick bridge.
     */
    private boolean stoneFalling = false;
    private boolean soundOn = true;
    private boolean vibrateOn = true;
    /**
     * Controls whether Continue is shown and which button layout is used; New Game sets it and
     * game over clears it.
     */
    private boolean hasSavedGame = false;
    /**
     * While the stage banner is up, play is frozen and elapsedMillis does not grow; NUM5 dismisses
     * it.
     */
    private boolean stageIntro = false;
    /**
     * True for the 15 frames after touching the power item, during which its pickup animation
     * plays and jumping by NUM5 is refused.
     */
    private boolean powerPickup = false;
    private RecordStore recordStore;
    private Thread gameThread;
    private static Image digitImage;
    private Image cactusImage;
    private Image line1Image;
    private Image line2Image;
    private Image line3Image;
    private Image line4Image;
    private Image treeImage;
    private Image[] bridgeImages;
    private Image bgImage;
    private Image backgroundImage;
    private Image logoImage;
    private Image splashImage;
    private Image menuBgImage;
    private Image scoreBoardImage;
    private Image gameOverImage;
    private Image stageImage;
    private Image press5Image;
    private Image[] fontImages;
    private Image helpBgImage;
    private Image aboutBgImage;
    private Image optionBgImage;
    private MenuButton continueButton;
    private MenuButton newButton;
    private MenuButton optionButton;
    private MenuButton helpButton;
    private MenuButton aboutButton;
    private MenuButton exitButton;
    private MenuButton soundOnButton;
    private MenuButton soundOffButton;
    private MenuButton vibrateOnButton;
    private MenuButton vibrateOffButton;
    private MenuButton pauseButton;
    private Sprite playerSprite;
    private Sprite helpSprite;
    /**
     * Index 0 is the plain jump spin and index 1 the spin shown while jumping with power 0.
     */
    private Sprite[] rotateSprites = new Sprite[2];
    private Sprite power1Sprite;
    private Sprite power2Sprite;
    private Sprite power3Sprite;
    private Sprite powerSprite;
    private Sprite obstacleSprite;
    private Sprite woodSprite;
    private Sprite fireSprite;
    private Sprite stoneSprite;
    private Sprite downFallSprite;
    private Sprite downFallAnimSprite;
    private DownthehillMidlet midlet;
    /**
     * Index 2 is the glyph cell width (23) and index 3 the glyph cell height (25) of the sheet
     * drawWrappedText draws; indices 0 and 1 are not read in the shown code.
     */
    private byte[] fontSizes = {18, 20, 23, 25};
    /**
     * Set when the player drops through the brick bridge; it suspends the normal play update for
     * about 20 frames while the player slides down off screen.
     */
    private boolean fallingOffBridge;
    /**
     * Set when a shielded player smashes the stage-1 log; paint runs the wood animation and clears
     * it at frame 5, and the log cannot hit anyone meanwhile.
     */
    private boolean woodBreaking;
    /**
     * indexOf into this string turns a digit character into its column in the digit strip image.
     */
    private String digitChars = "0123456789";
    /**
     * Per-glyph advance widths indexed by character minus '!'; filled by the static initializer
     * below.
     */
    private static byte[][] charWidths;

    /**
     * Builds everything up front: a fixed 640x360 logical screen, all images, buttons, sprites and
     * start positions. gameThread is started last inside the try, so any failing resource load
     * skips the start and leaves the canvas without a game loop.
     */
    public GameScreen(DownthehillMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        random = new Random();
        gameThread = new Thread(this);
        obstacles = new Obstacle[7];
        // The layout uses these fixed numbers rather than getWidth()/getHeight(), so every
        // coordinate below assumes a 640x360 surface.
        screenWidth = 640;
        screenHeight = 360;
        stage = 0;
        score = 0;
        try {
            fontImages = new Image[4];
            fontImages[0] = Image.createImage("/res/font1.png");
            fontImages[1] = Image.createImage("/res/font4.png");

            digitImage = Image.createImage("/res/num.png");
            logoImage = Image.createImage("/res/nextwavelogo.png");
            splashImage = Image.createImage("/res/splash.png");
            menuBgImage = Image.createImage("/res/menu_bg.png");
            helpBgImage = Image.createImage("/res/helpBg.png");
            optionBgImage = Image.createImage("/res/optionBg.png");
            aboutBgImage = Image.createImage("/res/aboutBg.png");

            scoreBoardImage = Image.createImage("/res/score_board.png");
            gameOverImage = Image.createImage("/res/gameover.png");
            stageImage = Image.createImage("/res/stage.png");
            press5Image = Image.createImage("/res/press5.png");
            Image.createImage("/res/tap.png");
            bgImage = Image.createImage("/res/bg.png");
            backgroundImage = Image.createImage("/res/background.png");

            continueButton = new MenuButton(0, 0, "/res/continue0.png", "/res/continue1.png");
            newButton = new MenuButton(0, 0, "/res/new0.png", "/res/new1.png");
            optionButton = new MenuButton(0, 0, "/res/option0.png", "/res/option1.png");
            helpButton = new MenuButton(0, 0, "/res/help0.png", "/res/help1.png");
            aboutButton = new MenuButton(0, 0, "/res/about0.png", "/res/about1.png");
            exitButton = new MenuButton(0, 0, "/res/exit0.png", "/res/exit1.png");
            // Both sound buttons share one spot at x = 640 - 355 + 97 = 382, y 117, and the
            // vibrate pair sits at x 355, y 167; paint shows only the one matching the current
            // setting.
            soundOnButton = new MenuButton(screenWidth - 355 + 97, 117, "/res/soundon0.png", "/res/soundon1.png");
            soundOffButton = new MenuButton(screenWidth - 355 + 97, 117, "/res/soundoff0.png", "/res/soundoff1.png");
            vibrateOnButton = new MenuButton(screenWidth - 355 + 70, soundOnButton.y + 50, "/res/vibrateon0.png", "/res/vibrateon1.png");
            vibrateOffButton = new MenuButton(screenWidth - 355 + 70, soundOnButton.y + 50, "/res/vibrateoff0.png", "/res/vibrateoff1.png");
            pauseButton = new MenuButton(0, 0, "/res/pause0.png", "/res/pause1.png");
            bridges = new Obstacle[3];
            bridgeImages = new Image[4];
            bridgeImages[0] = Image.createImage("/res/bridge.png");
            // Segments 0 to 2 share one image; index 3 is the brick bridge image painted over the
            // segment chosen by brickBridgeIndex.
            bridgeImages[1] = bridgeImages[0];
            bridgeImages[2] = bridgeImages[0];
            bridgeImages[3] = Image.createImage("/res/brickbridge.png");

            // With image width W the staircase starts at (640 - W, 105), then (640 - 2W, 205),
            // then (640 - 3W, 305); the recycling code in run() rebuilds the same shape.
            bridges[0] = new Obstacle(screenWidth - bridgeImages[0].getWidth(), 105, 0, 0, true);
            bridges[1] = new Obstacle(bridges[0].x - bridgeImages[0].getWidth(), bridges[0].y + 100, 0, 0, true);
            bridges[2] = new Obstacle(bridges[1].x - bridgeImages[0].getWidth(), bridges[1].y + 100, 0, 0, true);

            brickBridgeX = -320;
            brickBridgeY = screenHeight - 35;
            stoneSprite = new Sprite(Image.createImage("/res/stone.png"), 45, 43);
            stoneX = screenWidth;
            stoneY = 46;
            fireSprite = new Sprite(Image.createImage("/res/fire.png"), 298, 258);
            obstacleSprite = new Sprite(Image.createImage("/res/rock.png"), 150, 150);
            // Math.abs(random.nextInt() % 100) yields 0 to 99, so each item starts a random
            // distance off the left edge, for example the rock between x -299 and -200.
            obstacles[0] = new Obstacle(-(200 + Math.abs(random.nextInt() % 100)), 208, 0, 0, true);
            cactusImage = Image.createImage("/res/cactus.png");
            obstacles[1] = new Obstacle(-(300 + Math.abs(random.nextInt() % 100)), 314 - cactusImage.getHeight(), 0, 0, true);
            line1Image = Image.createImage("/res/line1.png");
            obstacles[2] = new Obstacle(-(50 + Math.abs(random.nextInt() % 100)), 317 + Math.abs(random.nextInt() % 50), 0, 0, true);
            line2Image = Image.createImage("/res/line2.png");
            obstacles[3] = new Obstacle(-(150 + Math.abs(random.nextInt() % 100)), 317 + Math.abs(random.nextInt() % 50), 0, 0, true);
            line3Image = Image.createImage("/res/line3.png");
            // Without Math.abs the remainder ranges from -99 to 99, so this line's x lands between
            // -399 and -201.
            obstacles[4] = new Obstacle(-(300 + random.nextInt() % 100), 317 + Math.abs(random.nextInt() % 50), 0, 0, true);
            line4Image = Image.createImage("/res/line4.png");
            obstacles[5] = new Obstacle(-(300 + Math.abs(random.nextInt() % 100)), 314, 0, 0, true);
            treeImage = Image.createImage("/res/tree.png");
            obstacles[6] = new Obstacle(-(300 + Math.abs(random.nextInt() % 100)), 240, 0, 0, true);
            downFallSprite = new Sprite(Image.createImage("/res/down_fall.png"), 185, 89);
            downFallAnimSprite = new Sprite(Image.createImage("/res/down_fallanim.png"), 289, 290);

            playerSprite = new Sprite(Image.createImage("/res/player.png"), 100, 86);
            helpSprite = new Sprite(Image.createImage("/res/help.png"), 49, 41);
            rotateSprites[0] = new Sprite(Image.createImage("/res/playerrotate.png"), 90, 90);
            rotateSprites[1] = new Sprite(Image.createImage("/res/playerpowerrotate.png"), 122, 115);
            power1Sprite = new Sprite(Image.createImage("/res/playerpower1.png"), 147, 105);
            power2Sprite = new Sprite(Image.createImage("/res/playerpower2.png"), 117, 130);
            power3Sprite = new Sprite(Image.createImage("/res/playerpower3.png"), 70, 85);
            powerSprite = new Sprite(Image.createImage("/res/power.png"), 40, 75);

            // Subtraction binds tighter than the shift, so this is (640 - 100) >> 1 = 270,
            // centring the 100 px player frame.
            playerX = screenWidth - 100 >> 1;
            playerY = 129;
            power2X = playerX;
            power2Y = 5;
            power3X = playerX;
            power3Y = 30;
            powerItemX = -40;
            powerItemY = 65;
            Image.createImage("/res/about_ul.png");
            Image.createImage("/res/options_ul.png");
            gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set after the thread has been started; the loop reads screenState only after its first
        // key check, and the field's default is already 0.
        screenState = 0;
    }

    /**
     * Draws text with the large bitmap font, wrapping lines at maxWidth pixels
     * and stopping once a line would start below the current clip.
     * The align and n parameters are not used.
     */
    private void drawWrappedText(String text, Graphics g, int startX, int startY, int align, int maxWidth, int n) {
        // toCharArray gives a private copy, so the quote substitution below does not change the
        // caller's string.
        char[] chars = text.toCharArray();
        int charIndex = 0;
        int currentY = startY;
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        boolean forcedBreak = false;
        int next = 0;

        // Each pass measures one line starting at next, draws characters lineStart up to
        // charIndex, then moves next past the break.
        while (next < chars.length) {
            int wordWidth = 0;
            int charWidth = 0;
            int lineStart = next;
            int scan = next;
            // wordWidth is the width up to the last break point, and charWidth is the width of the
            // word being measured, starting with 3 px for the space before it; the line is full
            // once their sum exceeds maxWidth.
            while (true) {
                if (wordWidth + charWidth > maxWidth) {
                    // line is full: break at the last space seen
                } else if (scan != chars.length && chars[scan] != '\n') {
                    // A space records charIndex as a possible break and folds the finished word
                    // into wordWidth; the space's 3 px is carried into the next word's width.
                    if (chars[scan] == ' ' || chars[scan] == '\u00a0') {
                        wordWidth += charWidth;
                        charIndex = scan;
                        charWidth = 3;
                        scan++;
                        continue;
                    } else if (chars[scan] <= ' ' || chars[scan] > '\u007f') {
                        wordWidth += charWidth;
                        charIndex = scan;
                        charWidth = 3;
                        scan++;
                        continue;
                    } else {
                        charWidth += charWidths[1][chars[scan] - '!'];
                        // A single word wider than maxWidth with nothing before it is cut at scan,
                        // and forcedBreak makes the next line start at that character instead of
                        // skipping it.
                        if (wordWidth == 0 && charWidth > maxWidth) {
                            charIndex = scan;
                            forcedBreak = true;
                        } else {
                            scan++;
                            continue;
                        }
                    }
                } else {
                    // End of text or a newline ends the line here; the newline itself is skipped
                    // by the next++ below.
                    charIndex = scan;
                }
                break;
            }
            int currentDrawX = startX;
            for (int k = lineStart; k < charIndex; k++) {
                int idx = chars[k] - '!';
                if (chars[k] > ' ' && chars[k] != '\u00a0') {
                    if (chars[k] <= '\u007f') {
                        // clipRect narrows the clip to one glyph cell plus a pixel, so only that
                        // glyph of the sheet shows through.
                        g.clipRect(currentDrawX, currentY, charWidths[1][idx] + 1, fontSizes[3]);
                        // The sheet holds 16 glyphs per column: for 'A', idx = 65 - 33 = 32,
                        // giving column 2 and row 0, so the sheet is drawn 46 px left of the pen.
                        // Anchor 20 is TOP|LEFT.
                        g.drawImage(fontImages[1], currentDrawX - (idx >> 4) * fontSizes[2], currentY - (idx & 15) * fontSizes[3], 20);
                        currentDrawX += charWidths[1][idx];
                    } else {
                        // typographic quotes are drawn as a plain apostrophe
                        if (chars[k] == '\u2019' || chars[k] == '\u2018' || chars[k] == '\u201b') {
                            chars[k] = '\'';
                            idx = chars[k] - '!';
                            g.clipRect(currentDrawX, currentY, charWidths[1][idx] + 1, fontSizes[3]);
                            g.drawImage(fontImages[1], currentDrawX - (idx >> 4) * fontSizes[2], currentY - (idx & 15) * fontSizes[3], 20);
                        }
                        currentDrawX += 3;
                    }
                } else {
                    currentDrawX += 3;
                }
                // clipRect only narrows the clip, so it is restored after every glyph or the next
                // glyph would be clipped away.
                g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            }
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

            // Lines advance by the 25 px cell height plus 2 px of leading.
            currentY += fontSizes[3] + 2;
            if (currentY <= savedClipY + savedClipHeight) {
                // After a normal break charIndex points at the space or newline, so the increment
                // skips it; after a forced break the decrement cancels the increment and the cut
                // character begins the next line.
                next = charIndex - (forcedBreak ? 1 : 0);
                forcedBreak = false;
                next++;
            } else {
                return;
            }
        }
    }

    /**
     * Draws decimal digits from a strip of 19x28 cells. Digit d is shown by offsetting the strip d
     * * 19 px left inside a 19 px clip. Characters not found in digitChars are skipped without
     * moving the pen, so a score of -10 draws as "10".
     */
    private void drawDigits(String digits, Graphics g, int startX, int startY) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        int currentX = startX;

        for (byte i = 0; i < digits.length(); i++) {
            int digit = digitChars.indexOf(digits.charAt(i));
            if (digit >= 0) {
                g.setClip(currentX, startY, 19, 28);
                g.drawImage(digitImage, currentX - digit * 19, startY, 20);
                currentX += 19;
            }
        }
        // The clip is restored once at the end because setClip, unlike clipRect, replaces the clip
        // each time.
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Creates the looping background player on first use and starts it when it is not already
     * playing; it does nothing when sound is off.
     */
    private void startHillSoundLoop() {
        if (!soundOn)
            return;
        try {
            if (hillStream == null) {
                hillStream = getClass().getResourceAsStream("/res/sound/hill.wav");
                hillPlayer = Manager.createPlayer(hillStream, "audio/x-wav");
            }
            // A loop count of -1 makes the player repeat indefinitely.
            hillPlayer.setLoopCount(-1);
            // start() is skipped while the loop is already playing.
            if (hillPlayer.getState() != Player.STARTED) {
                hillPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the one-shot blast on hits; while it is still playing, further calls are ignored, so a
     * hit lasting several frames does not restart the sound.
     */
    private void playBlastSound() {
        if (!soundOn)
            return;
        try {
            if (blastStream == null) {
                blastStream = getClass().getResourceAsStream("/res/sound/blast.wav");
                blastPlayer = Manager.createPlayer(blastStream, "audio/x-wav");
            }
            if (blastPlayer.getState() != Player.STARTED) {
                blastPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 500 ms pulse; run() calls this every frame while hit stays true, so the pulse keeps being
     * renewed for the whole hit.
     */
    private void vibrate() {
        if (!vibrateOn) {
            return;
        }
        midlet.display.vibrate(500);
    }

    /**
     * Resets the obstacle and power-up state for the current stage.
     */
    private void resetStage() {
        try {
            if (stage == 1) {
                obstacleSprite = null;
                // Stage 1 swaps the rock for the wooden log (97x57 frames) and loads the
                // breaking-wood animation that paint plays when woodBreaking is set.
                obstacleSprite = new Sprite(Image.createImage("/res/wooden.png"), 97, 57);
                woodSprite = new Sprite(Image.createImage("/res/wood.png"), 168, 195);
                // The log restarts 200 to 249 px off the left edge on the lower slope at y 298
                // (360 - 62).
                obstacles[0].x = -(200 + Math.abs(random.nextInt() % 50));
                obstacles[0].y = screenHeight - 62;
                playerY = 132;
                stoneX = screenWidth;
                stoneY = 54;
                powerUps[0] = false;
                powerUps[1] = false;
                powerUps[2] = false;
                stageIntro = false;
                powerPickup = false;
                powerItemVisible = false;
                rising = false;
                hit = false;
                fallingOffBridge = false;
                stateTimer = 0;
                playerY = 132;
                return;
            }
            if (stage == 0) {
                playerY = 129;
                obstacles[0].y = screenHeight - 160;
                obstacleSprite = null;
                obstacleSprite = new Sprite(Image.createImage("/res/rock.png"), 150, 150);
                // A fresh rock object replaces entry 0 with x from -299 to -200 and y 208, the
                // same start the constructor uses.
                obstacles[0] = new Obstacle(-(200 + Math.abs(random.nextInt() % 100)), 208, 0, 0, true);
                powerUps[0] = false;
                powerUps[1] = false;
                powerUps[2] = false;
                stageIntro = false;
                powerPickup = false;
                powerItemVisible = false;
                rising = false;
                hit = false;
                fallingOffBridge = false;
                stateTimer = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Axis-aligned rectangle overlap with strict comparisons, so rectangles that only share an
     * edge do not count: (0,0,10,10) against (10,0,10,10) gives 0 + 10 > 10 false.
     */
    private static boolean bound(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2) {
            return true;
        }
        return false;
    }

    /**
     * Tests the stone's box against a 90x40 patch of the brick bridge starting 40 px in and 60 px
     * down. On overlap the stone starts dropping, unless the bridge's x is beyond 640 - 250 = 390.
     * This method only sets stoneFalling; it is cleared where the stone respawns.
     */
    private void checkStoneHit() {
        if (stoneX < screenWidth && bound(stoneX + 2, stoneY + 1, 43, 46, brickBridgeX + 40, brickBridgeY + 60, 90, 40)) {
            stoneFalling = true;
            if (bridgeActive && brickBridgeX > screenWidth - 250) {
                stoneFalling = false;
            }
        }
    }

    /**
     * The frame loop runs for as long as gameThread still refers to this thread. Key handling
     * comes first and sits outside the try, then timing, the per-state update, repaint and the
     * sleep that paces frames.
     */
    public final void run() {
        Thread currentThread = Thread.currentThread();
        while (currentThread == gameThread) {
            frameStartMillis = System.currentTimeMillis();
            long currentTimeMillis = System.currentTimeMillis();
            // Left soft key pauses only during play: it lays out the menu with Continue, silences
            // both players, stops vibration, saves and shows the menu; in any other state the key
            // is just discarded.
            if (pendingKey == leftSoftKey) {
                if (screenState == 2) {
                    if (hasSavedGame) {
                        // Menu buttons are centred and then shifted 175 px right; with Continue
                        // they start at y 30 and are 54 px apart, and without it they start at y
                        // 43 and are 60 px apart.
                        continueButton.setPosition(((screenWidth - continueButton.width) >> 1) + 175, 30);
                        newButton.setPosition(((screenWidth - newButton.width) >> 1) + 175, continueButton.y + 54);
                        optionButton.setPosition(((screenWidth - optionButton.width) >> 1) + 175, newButton.y + 54);
                        helpButton.setPosition(((screenWidth - helpButton.width) >> 1) + 175, optionButton.y + 54);
                        aboutButton.setPosition(((screenWidth - aboutButton.width) >> 1) + 175, helpButton.y + 54);
                        exitButton.setPosition(((screenWidth - exitButton.width) >> 1) + 175, aboutButton.y + 54);
                    }
                    try {
                        if (soundOn) {
                            if (hillPlayer != null)
                                hillPlayer.stop();
                            if (blastPlayer != null)
                                blastPlayer.stop();
                        }
                        midlet.display.vibrate(0);
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                    saveGame();
                    paused = true;
                    screenState = 1;
                }
                pendingKey = 0;
            } else if (pendingKey == rightSoftKey) {
                if (screenState == 1) {
                    saveGame();
                    midlet.exitGame();
                } else if (screenState == 2) {

                } else if (screenState == 3) {
                    saveGame();
                    screenState = 1;
                } else if (screenState == 4) {
                    screenState = 1;
                } else if (screenState == 5) {
                    screenState = 1;
                }
                pendingKey = 0;
            } else if (pendingKey == KEY_NUM5) {
                if (screenState == 1) {
                    // selectedItem was set either by the arrow keys or by pointerReleased just
                    // before it queued NUM5.
                    switch (selectedItem) {
                        case 0:
                        {
                            // Play puts the pause button at (590, 318); the other screens use
                            // (590, 310).
                            pauseButton.setPosition(screenWidth - 50, screenHeight - 42);
                            resetStage();
                            // Loading after resetStage lets the stored positions and flags
                            // override the values resetStage just wrote.
                            loadGame();

                            hit = false;
                            stateTimer = 0;
                            paused = false;
                            // This cancels the addition made further down in this same frame, so
                            // the frame that resumes play adds almost no time. Example:
                            // lastTickMillis 1000, currentTimeMillis 1070 and the clock at 1071
                            // give -71 here and +70 below, a net -1 ms.
                            elapsedMillis -= System.currentTimeMillis() - lastTickMillis;
                            stateTimer = 0;
                            screenState = 2;
                            if (!stageIntro)
                                startHillSoundLoop();
                            break;
                        }
                        case 1:
                        {
                            pauseButton.setPosition(screenWidth - 50, screenHeight - 42);
                            hit = false;
                            stateTimer = 0;
                            lifeCount = 20;
                            stage = 0;
                            score = 0;
                            elapsedMillis = 0;
                            minutes = 0;
                            seconds = 0;
                            tick = 0;
                            paused = false;
                            // Zeroes out the time this same frame is about to add, as in the
                            // Continue case, so a new game starts from 0:0 rather than from the
                            // gap since the last frame.
                            elapsedMillis -= System.currentTimeMillis() - lastTickMillis;
                            powerUps[0] = false;
                            powerUps[1] = false;
                            powerUps[2] = false;
                            stageIntro = false;
                            resetStage();
                            powerPickup = false;
                            powerItemVisible = false;
                            screenState = 2;
                            readyToJump = true;
                            playerY = 129;
                            brickBridgeIndex = -1;
                            // Set just before the test, so the block always runs: the next menu
                            // shows Continue with it preselected.
                            hasSavedGame = true;
                            if (hasSavedGame) {
                                selectedItem = 0;
                                continueButton.setPosition(((screenWidth - continueButton.width) >> 1) + 175, 30);
                                newButton.setPosition(((screenWidth - newButton.width) >> 1) + 175, continueButton.y + 54);
                                optionButton.setPosition(((screenWidth - optionButton.width) >> 1) + 175, newButton.y + 54);
                                helpButton.setPosition(((screenWidth - helpButton.width) >> 1) + 175, optionButton.y + 54);
                                aboutButton.setPosition(((screenWidth - aboutButton.width) >> 1) + 175, helpButton.y + 54);
                                exitButton.setPosition(((screenWidth - exitButton.width) >> 1) + 175, aboutButton.y + 54);
                            }
                            startHillSoundLoop();
                            break;
                        }
                        // Options, help and about only switch screens; their own drawing and input
                        // live in paint and the pointer handlers.
                        case 2:
                            pauseButton.setPosition(screenWidth - 50, screenHeight - 50);
                            screenState = 3;
                            break;
                        case 3:
                            pauseButton.setPosition(screenWidth - 50, screenHeight - 50);
                            screenState = 4;
                            break;
                        case 4:
                            pauseButton.setPosition(screenWidth - 50, screenHeight - 50);
                            screenState = 5;
                            break;
                        case 5:
                            saveGame();
                            midlet.exitGame();
                            break;
                        default:
                            break;
                    }
                    // Cleared after any menu action, so a later NUM5 with nothing chosen falls to
                    // the default case and does nothing.
                    selectedItem = -1;
                } else if (screenState == 2) {
                    if (stageIntro) {
                        // The banner can only be dismissed after more than 20 frames, at least 1.4
                        // s at the 70 ms frame floor.
                        if (stateTimer > 20) {
                            tick = 0;
                            stageIntro = false;
                            playerY = 134;
                            if (soundOn)
                                startHillSoundLoop();
                        }
                    } else if (!falling && !powerUps[1] && !powerUps[2] && powerSprite.getFrame() == 0) {
                        rising = true;
                    }
                } else if (screenState == 3) {
                    if (selectedItem == 0) {
                        soundOn = !soundOn;
                    } else if (selectedItem == 1) {
                        vibrateOn = !vibrateOn;
                    }
                    selectedItem = -1;
                } else if (screenState == 7 && stateTimer >= 60) {
                    stateTimer = 100;
                }
                pendingKey = 0;
            } else if (pendingKey == KEY_NUM4) {
                pendingKey = 0;
            } else if (pendingKey == KEY_NUM6) {
                pendingKey = 0;
            } else if (pendingKey == KEY_NUM2) {
                if (screenState == 1) {
                    // Up wraps below the first item to 4; without Continue, landing on 0 also
                    // wraps to 4 so the hidden item is never chosen. The keys cycle through items
                    // 0 to 4, and Exit (5) is chosen by touch.
                    selectedItem--;
                    if (selectedItem < 0 && hasSavedGame) {
                        selectedItem = 4;
                    } else if (selectedItem <= 0 && !hasSavedGame) {
                        selectedItem = 4;
                    }
                } else if (screenState == 2) {
                    // Unlike NUM5, this jump ignores power 2 and the pickup animation and only
                    // checks falling and power 1.
                    if (!falling && !powerUps[1]) {
                        rising = true;
                    }
                } else if (screenState == 3) {
                    // The options screen has two items, so both up and down just alternate between
                    // them; from -1 the first press picks 0.
                    selectedItem = selectedItem == 0 ? 1 : 0;
                }
                pendingKey = 0;
            } else if (pendingKey == KEY_NUM8) {
                if (screenState == 1) {
                    selectedItem++;
                    // Moving down past 4 wraps to 0. When Continue is hidden, item 0 is skipped,
                    // so both the wrap and the first step down from no selection land on 1.
                    if (selectedItem > 4 && hasSavedGame) {
                        selectedItem = 0;
                    } else if ((selectedItem > 4 || selectedItem == 0) && !hasSavedGame) {
                        selectedItem = 1;
                    }
                } else if (screenState == 3) {
                    selectedItem = selectedItem == 0 ? 1 : 0;
                }
                pendingKey = 0;
            } else if (pendingKey == KEY_STAR) {
                // Moves every bridge segment one scrolling step (15 right, 5 up), the same step
                // stage 1 applies each frame, whatever screen is showing.
                for (int i = 0; i < bridges.length; i++) {
                    bridges[i].x += 15;
                    bridges[i].y -= 5;
                }
                pendingKey = 0;
            } else {
                pendingKey = 0;
            }

            try {
                // Time only counts during active play: a delta of 70 ms between frames adds 70 to
                // elapsedMillis unless paused or the stage banner is up.
                if (!paused && !stageIntro) {
                    elapsedMillis += currentTimeMillis - lastTickMillis;
                }
                lastTickMillis = currentTimeMillis;

                stateTimer++;
                switch (screenState) {
                    case 0:
                        // The splash runs for 80 frames, at least 5.6 s; paint shows the logo for
                        // the first 40 of them and the splash image after.
                        if (stateTimer > 80) {
                            // Opening with create set to true makes sure the store exists before
                            // the first save; it is closed again right after the menu layout.
                            recordStore = RecordStore.openRecordStore("record", true);
                            if (hasSavedGame) {
                                continueButton.setPosition(((screenWidth - continueButton.width) >> 1) + 175, 30);
                                newButton.setPosition(((screenWidth - newButton.width) >> 1) + 175, continueButton.y + 54);
                                optionButton.setPosition(((screenWidth - optionButton.width) >> 1) + 175, newButton.y + 54);
                                helpButton.setPosition(((screenWidth - helpButton.width) >> 1) + 175, optionButton.y + 54);
                                aboutButton.setPosition(((screenWidth - aboutButton.width) >> 1) + 175, helpButton.y + 54);
                                exitButton.setPosition(((screenWidth - exitButton.width) >> 1) + 175, aboutButton.y + 54);
                            } else {
                                newButton.setPosition(((screenWidth - newButton.width) >> 1) + 175, 43);
                                optionButton.setPosition(((screenWidth - optionButton.width) >> 1) + 175, newButton.y + 60);
                                helpButton.setPosition(((screenWidth - helpButton.width) >> 1) + 175, optionButton.y + 60);
                                aboutButton.setPosition(((screenWidth - aboutButton.width) >> 1) + 175, helpButton.y + 60);
                                exitButton.setPosition(((screenWidth - exitButton.width) >> 1) + 175, aboutButton.y + 60);
                            }
                            recordStore.closeRecordStore();
                            screenState = 1;
                        }
                        break;
                    case 1:
                        try {
                            // The menu silences any player still running on every frame, whichever
                            // way the menu was reached.
                            if (hillPlayer != null && hillPlayer.getState() == Player.STARTED) {
                                hillPlayer.stop();
                            }
                            if (blastPlayer != null && blastPlayer.getState() == Player.STARTED) {
                                blastPlayer.stop();
                            }
                        } catch (MediaException e) {
                        }
                        break;
                    case 2:
                        if (!stageIntro && !fallingOffBridge) {
                            if (!hit) {
                                // Keeping tick still during a hit freezes every tick-based
                                // schedule until paint clears hit.
                                tick++;
                            }
                            // Out of lives: switch to game over with the player on the ground
                            // line, stop sound and vibration, drop Continue from the menu layout
                            // and restart the screen timer.
                            if (lifeCount <= 0) {
                                midlet.display.vibrate(0);
                                screenState = 7;
                                playerY = 132;
                                stateTimer = 0;
                                if (soundOn) {
                                    if (hillPlayer != null) {
                                        hillPlayer.stop();
                                    }
                                    if (blastPlayer != null) {
                                        blastPlayer.stop();
                                    }
                                }
                                hasSavedGame = false;
                                newButton.setPosition(((screenWidth - newButton.width) >> 1) + 175, 43);
                                optionButton.setPosition(((screenWidth - optionButton.width) >> 1) + 175, newButton.y + 60);
                                helpButton.setPosition(((screenWidth - helpButton.width) >> 1) + 175, optionButton.y + 60);
                                aboutButton.setPosition(((screenWidth - aboutButton.width) >> 1) + 175, helpButton.y + 60);
                                exitButton.setPosition(((screenWidth - exitButton.width) >> 1) + 175, aboutButton.y + 60);
                                stateTimer = 0;
                                break;
                            }
                            // advance to the bridge stage after 1200 ticks
                            if (tick % 1200 == 0 && stage == 0) {
                                stage = 1;
                                try {
                                    if (soundOn) {
                                        if (hillPlayer != null) {
                                            hillPlayer.stop();
                                        }
                                        if (blastPlayer != null) {
                                            blastPlayer.stop();
                                        }
                                    }
                                    midlet.display.vibrate(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // resetStage runs after stage becomes 1, so it takes the
                                // wooden-log branch; the banner then holds play until NUM5.
                                resetStage();
                                stageIntro = true;
                                bridgeActive = false;
                                tick = 0;
                                stateTimer = 0;
                                break;
                            }
                            // During a hit the jump is cancelled and the player snapped to the
                            // current stage's ground line, and the vibration and blast are
                            // requested again every frame.
                            if (hit) {
                                rising = false;
                                falling = false;
                                if (stage == 0) {
                                    playerY = 129;
                                } else if (stage == 1) {
                                    playerY = 134;
                                }
                                vibrate();
                                playBlastSound();
                            }
                            // Chooses which body animation advances: power 1 or 2 poses when
                            // grounded or not ready, otherwise the power spin up to its last frame
                            // (index 9).
                            if (!rising && !falling || readyToJump || !powerUps[0]) {
                                if (powerUps[1]) {
                                    power2Sprite.nextFrame();
                                } else if (powerUps[2]) {
                                    power3Sprite.nextFrame();
                                }
                            } else if (rotateSprites[1].getFrame() != 9) {
                                rotateSprites[1].nextFrame();
                            }

                            // The plain jump spin advances only while jumping without power 0 and
                            // stops at frame 9.
                            if ((rising || falling) && !powerUps[0] && readyToJump && rotateSprites[0].getFrame() != 9) {
                                rotateSprites[0].nextFrame();
                            }

                            playerSprite.nextFrame();
                            helpSprite.nextFrame();
                            power1Sprite.nextFrame();
                            power2Sprite.nextFrame();
                            power3Sprite.nextFrame();
                            if (hit && tick % 3 == 0) {
                                downFallAnimSprite.nextFrame();
                                downFallSprite.nextFrame();
                            }
                            // For 15 frames after a pickup the item animation advances up to its
                            // last frame; after that the item is parked and its animation rewound.
                            if (powerPickup && stateTimer <= 15) {
                                if (powerSprite.getFrame() != powerSprite.getRawFrameCount() - 1) {
                                    powerSprite.nextFrame();
                                }
                            } else if (powerPickup && stateTimer > 15) {
                                powerItemVisible = false;
                                powerItemX = -40;
                                powerItemY = 65;
                                powerPickup = false;
                                powerSprite.setFrame(0);
                            }
                            if (!hit) {
                                stoneSprite.nextFrame();
                            }
                            // The fire animates every third tick and only while the brick bridge's
                            // x is between -85 and 75, the same range in which paint draws it.
                            if (tick % 3 == 0 && brickBridgeX >= -85 && brickBridgeX <= 75) {
                                fireSprite.nextFrame();
                            }
                            // Each jump frame moves 14 px: from 129 the player rises 9 frames to
                            // 3, which is at most 5 and starts the fall.
                            if (rising && !falling && !hit) {
                                playerY -= 14;
                            }
                            if (falling && !hit) {
                                rotateSprites[0].setFrame(0);
                                playerY += 14;
                            }
                            // Landing is any fall position at or below 129, after which x is
                            // recentred and y snapped to the stage's ground line (134 on stage 1).
                            if (falling && playerY >= 129) {
                                falling = false;
                                playerX = screenWidth - 100 >> 1;
                                if (stage == 0) {
                                    playerY = 129;
                                } else if (stage == 1) {
                                    playerY = 134;
                                }
                            }
                            // Power 0 raises the jump's top to -20, so from 129 it rises 11 frames
                            // to -25 before falling.
                            if (powerUps[0]) {
                                if (playerY <= -20) {
                                    rising = false;
                                    falling = true;
                                }
                            } else if (playerY <= 5) {
                                rising = false;
                                falling = true;
                            }
                            // Each power lasts 180 frames, about 12.6 s, from the last timer
                            // reset; power 0 waits until the player is on the ground before
                            // ending.
                            if (stateTimer >= 180 && powerUps[0]) {
                                if (!falling && !rising) {
                                    powerUps[0] = false;
                                    powerItemVisible = false;
                                    powerItemX = -40;
                                    powerItemY = 65;
                                    readyToJump = true;
                                    stateTimer = 0;
                                    if (stage == 0) {
                                        playerY = 129;
                                    } else if (stage == 1) {
                                        playerY = 134;
                                    }
                                    powerSprite.setFrame(0);
                                    powerCount = 2;
                                }
                            } else if (stateTimer >= 180 && powerUps[1]) {
                                powerUps[1] = false;
                                powerItemVisible = false;
                                powerItemX = -40;
                                powerItemY = 65;
                                readyToJump = true;
                                stateTimer = 0;
                                if (stage == 0) {
                                    playerY = 129;
                                } else if (stage == 1) {
                                    playerY = 134;
                                }
                            } else if (stateTimer >= 180 && powerUps[2]) {
                                powerUps[2] = false;
                                powerItemVisible = false;
                                powerItemX = -40;
                                powerItemY = 65;
                                readyToJump = true;
                                stateTimer = 0;
                                if (stage == 0) {
                                    playerY = 129;
                                } else if (stage == 1) {
                                    playerY = 134;
                                }
                            }
                            // Every 400 ticks the power item is released; it moves 12 px right
                            // each frame and rises 4 px every other frame once on screen.
                            if (tick % 400 == 0) {
                                powerItemVisible = true;
                            }
                            if (powerItemVisible && !powerUps[0] && !powerUps[1] && !powerUps[2] && !hit) {
                                powerItemX += 12;
                                if (powerItemX >= -40 && tick % 2 == 0) {
                                    powerItemY -= 4;
                                }
                                // getWidth of a Sprite is its frame width, 40 here, so the item
                                // leaves once its x reaches 640 + 8 = 648.
                                if (powerItemX >= screenWidth + powerSprite.getWidth() / 5) {
                                    powerItemVisible = false;
                                    powerItemX = -40;
                                    powerItemY = 65;
                                }
                            }

                            // Frame 1 of the obstacle is set by a shielded hit on the rock, and
                            // hides it until at least 12 frames later, when it is shown again on
                            // frame 0.
                            if (obstacleSprite.getFrame() == 1) {
                                obstacleSprite.setVisible(false);
                            }
                            // The first clause reduces to !readyToJump, so this branch runs
                            // whenever the player is not ready or any power is active; with power
                            // 1 or 2 it does nothing, which is why those powers never collide.
                            if (!readyToJump && (!readyToJump || !rising && !falling) || powerUps[2] || powerUps[1] || powerUps[0]) {
                                // Likewise this reduces to power 0 being active; shielded
                                // collisions wait more than 5 frames after the last reset.
                                if ((powerUps[0] || powerUps[0] && (rising || falling))
                                        && !powerUps[1] && !powerUps[2] && !readyToJump && stateTimer > 5) {
                                    if (playerX > obstacles[0].x) {
                                        if (stateTimer >= 12) {
                                            obstacleSprite.setFrame(0);
                                            obstacleSprite.setVisible(true);
                                        }
                                        if (!rising && powerUps[0]) {
                                            if (stage == 0) {
                                                // On stage 0 the shield meets the rock's lower
                                                // 100x53 band. Each contact spends one powerCount
                                                // and restarts the timer, and a contact at 0 ends
                                                // the shield: from a pickup's 3, the fourth contact
                                                // removes it.
                                                if (bound(obstacles[0].x, obstacles[0].y + 98, 100, 53, playerX, playerY, 100, 95)) {
                                                    if (powerCount == 0) {
                                                        powerUps[0] = false;
                                                        readyToJump = true;
                                                        obstacleSprite.setFrame(1);
                                                        stateTimer = 0;
                                                        powerCount = 2;
                                                    } else {
                                                        readyToJump = false;
                                                        powerCount--;
                                                        System.out.println("powerCount:" + powerCount);
                                                        obstacleSprite.setFrame(1);
                                                        stateTimer = 0;
                                                    }
                                                }
                                            } else if (stage == 1 && !woodBreaking
                                                    && bound(obstacles[0].x + 1, obstacles[0].y, 95, 57, playerX, playerY + 3, 110, 95)) {
                                                if (powerCount == 0) {
                                                    powerUps[0] = false;
                                                    readyToJump = true;
                                                    stateTimer = 0;
                                                    powerCount = 2;
                                                } else {
                                                    readyToJump = false;
                                                    powerCount--;
                                                    obstacleSprite.setFrame(0);
                                                    obstacleSprite.setVisible(false);
                                                    woodBreaking = true;
                                                    stateTimer = 0;
                                                    playBlastSound();
                                                }
                                            }
                                        }
                                    }
                                    // The stone is checked against the shield only after 25
                                    // frames, and every overlapping frame takes one powerCount
                                    // because the timer is not reset here.
                                    if (stateTimer > 25) {
                                        if (!rising && powerUps[0]
                                                && bound(stoneX + 2, stoneY + 1, 43, 42, playerX + 40, playerY + 3, 100, 110)) {
                                            if (powerCount == 0) {
                                                powerUps[0] = false;
                                                readyToJump = true;
                                                stateTimer = 0;
                                                powerCount = 2;
                                            } else {
                                                powerCount--;
                                            }
                                        }
                                    }
                                }
                            } else if (stateTimer > 10) {
                                if (stateTimer > 28) {
                                    if (stateTimer >= 12) {
                                        obstacleSprite.setFrame(0);
                                        obstacleSprite.setVisible(true);
                                    }
                                    if (stage == 0) {
                                        // The rock hurts only through a 90x25 strip 108 px below
                                        // its top, and only while not rising; it costs one life
                                        // but no points.
                                        if (!rising && bound(obstacles[0].x + 10, obstacles[0].y + 108, 90, 25, playerX + 5, playerY, 50, playerSprite.getHeight())) {
                                            hit = true;
                                            lifeCount--;
                                            stateTimer = 0;
                                        }
                                    } else if (stage == 1 && !rising && !woodBreaking && bound(obstacles[0].x + 1, obstacles[0].y, 90, 30,
                                            playerX + 5, playerY, 70, playerSprite.getHeight())) {
                                        hit = true;
                                        lifeCount--;
                                        stateTimer = 0;
                                    }

                                    // The stone costs one life and 10 points, so the score can go
                                    // negative.
                                    if (!rising && bound(stoneX + 2, stoneY + 1, 35, 42, playerX + 3, playerY, 75, playerSprite.getHeight())) {
                                        hit = true;
                                        lifeCount--;
                                        stateTimer = 0;
                                        score -= 10;
                                    }
                                }

                                // power-up pickup: choose one of the three powers at random
                                if (bound(powerItemX - 20, powerItemY, 65, 30, playerX, playerY - 10, 100, playerSprite.getHeight())) {
                                    vibrate();
                                    stateTimer = 0;
                                    powerPickup = true;
                                    readyToJump = false;
                                    powerUps[0] = false;
                                    powerUps[1] = false;
                                    powerUps[2] = false;
                                    int chosenPower = Math.abs(random.nextInt() % 3);
                                    powerUps[chosenPower] = true;
                                    rising = false;
                                    falling = false;
                                    if (powerUps[0]) {
                                        if (stage == 0) {
                                            playerY = 129;
                                        } else if (stage == 1) {
                                            playerY = 134;
                                        }
                                        powerCount = 3;
                                    }
                                }
                            }

                            // Passing the 16 px window 500 to 515 in 15 px steps scores 5, at
                            // least once per pass and twice if a position lands exactly on 500.
                            if (obstacles[0].x >= 500 && obstacles[0].x <= 515
                                    || brickBridgeX >= 500 && brickBridgeX <= 515 && !hit) {
                                score += 5;
                            }
                            // Each frame the stone is within 15 px to the left of the player's x,
                            // after the 10-frame grace period, scores 10.
                            if (stoneX < playerX && stoneX > playerX - 15 && stateTimer > 10) {
                                score += 10;
                            }

                            switch (stage) {
                                case 0:
                                    // On stage 0 a stone is launched every 200 ticks, but only
                                    // when the rock is on the right half (x > 320).
                                    if (tick % 200 == 0 && obstacles[0].x > screenWidth >> 1) {
                                        System.out.println("stone stage0");
                                        stoneActive = true;
                                    }
                                    if (stoneActive) {
                                        if (bridgeActive && stoneFalling) {
                                            stoneY += 15;
                                            stoneX -= 5;
                                        } else {
                                            stoneFalling = false;
                                            stoneX -= 15;
                                            stoneY += 5;
                                        }
                                        // -45 is the stone's frame width, so it respawns at the
                                        // right edge once fully off the left side.
                                        if (stoneX <= -45) {
                                            stoneFalling = false;
                                            stoneActive = false;
                                            stoneX = screenWidth;
                                            stoneY = 46;
                                        }
                                    }

                                    // Scenery moves 15 right and 5 up per frame to draw a 1:3
                                    // slope, and stops while hit; each item wraps back off the
                                    // left edge with fresh random offsets.
                                    if (!hit) {
                                        obstacles[0].x += 15;
                                        if (obstacles[0].x > -129) {
                                            obstacles[0].y -= 5;
                                        }
                                        if (obstacles[0].x >= screenWidth) {
                                            obstacles[0].x = -500;
                                            obstacles[0].y = screenHeight - 160;
                                        }

                                        obstacles[1].x += 15;
                                        if (obstacles[1].x >= 0) {
                                            obstacles[1].y -= 5;
                                        }
                                        if (obstacles[1].x >= screenWidth) {
                                            obstacles[1].x = -20;
                                            obstacles[1].y = screenHeight - 88;
                                        }

                                        obstacles[2].x += 15;
                                        if (obstacles[2].x > 0) {
                                            obstacles[2].y -= 5;
                                        }
                                        if (obstacles[2].x > screenWidth) {
                                            obstacles[2].x = -(60 + Math.abs(random.nextInt() % 80));
                                            obstacles[2].y = 317 + Math.abs(random.nextInt() % 50);
                                        }

                                        obstacles[3].x += 15;
                                        if (obstacles[3].x > 0) {
                                            obstacles[3].y -= 5;
                                        }
                                        if (obstacles[3].x > screenWidth) {
                                            obstacles[3].x = -(80 + Math.abs(random.nextInt() % 80));
                                            obstacles[3].y = 317 + Math.abs(random.nextInt() % 50);
                                        }

                                        obstacles[4].x += 15;
                                        if (obstacles[4].x > 0) {
                                            obstacles[4].y -= 5;
                                        }
                                        if (obstacles[4].x > screenWidth) {
                                            obstacles[4].x = -(100 + Math.abs(random.nextInt() % 80));
                                            obstacles[4].y = 317 + Math.abs(random.nextInt() % 50);
                                        }

                                        obstacles[5].x += 15;
                                        if (obstacles[5].x > 0) {
                                            obstacles[5].y -= 5;
                                        }
                                        if (obstacles[5].x > screenWidth) {
                                            obstacles[5].x = -(80 + Math.abs(random.nextInt() % 80));
                                            obstacles[5].y = 314;
                                        }

                                        // The tree moves 20 px per frame, faster than the rest,
                                        // and waits 700 to 799 px off screen before returning.
                                        obstacles[6].x += 20;
                                        if (obstacles[6].x > -80) {
                                            obstacles[6].y -= 5;
                                        }
                                        if (obstacles[6].x > screenWidth) {
                                            obstacles[6].x = -(700 + Math.abs(random.nextInt() % 100));
                                            obstacles[6].y = 260;
                                        }
                                    }
                                    break;

                                case 1:
                                    // On stage 1 a stone is relaunched from the right edge every
                                    // 150 ticks, even if one is still in flight.
                                    if (tick % 150 == 0) {
                                        stoneActive = true;
                                        stoneFalling = false;
                                        System.out.println("stone stage1");
                                        System.out.println("stone fall false");
                                        stoneX = screenWidth;
                                        stoneY = 53;
                                    }

                                    if (stoneActive) {
                                        if (stoneFalling) {
                                            stoneX -= 5;
                                            stoneY += 15;
                                            System.out.println("stone fall");
                                        } else {
                                            stoneFalling = false;
                                            stoneX -= 15;
                                            stoneY += 5;
                                        }

                                        // A dropping stone can also leave through the bottom, so
                                        // stage 1 respawns it on either exit.
                                        if (stoneX <= -45 || stoneY > screenHeight) {
                                            stoneActive = false;
                                            stoneFalling = false;
                                            System.out.println("stone fall false");
                                            stoneX = screenWidth;
                                            stoneY = 53;
                                        }
                                    }

                                    if (!hit) {
                                        obstacles[0].x += 15;
                                        if (obstacles[0].x > -97) {
                                            obstacles[0].y -= 5;
                                        }
                                        if (obstacles[0].x >= screenWidth) {
                                            // While a brick bridge is in play the log returns 350
                                            // px behind it on the lower line; otherwise it gets
                                            // the usual random offset.
                                            if (bridgeActive) {
                                                obstacles[0].x = brickBridgeX - 350;
                                                obstacles[0].y = screenHeight - 65;
                                            } else {
                                                obstacles[0].x = -(200 + Math.abs(random.nextInt() % 50));
                                                obstacles[0].y = screenHeight - 62;
                                            }
                                        }

                                        for (int i = 0; i < bridges.length; i++) {
                                            bridges[i].x += 15;
                                            bridges[i].y -= 5;
                                        }

                                        // recycle the bridge that left the screen behind the other two
                                        for (int i = 0; i < bridges.length; i++) {
                                            if (bridges[i].x >= screenWidth) {
                                                bridges[(i + 1) % 3].x = screenWidth - bridgeImages[0].getWidth();
                                                bridges[(i + 1) % 3].y = 105;
                                                bridges[(i + 2) % 3].x = bridges[(i + 1) % 3].x - bridgeImages[0].getWidth();
                                                bridges[(i + 2) % 3].y = bridges[(i + 1) % 3].y + 100;
                                                bridges[i].x = bridges[(i + 2) % 3].x - bridgeImages[0].getWidth();
                                                bridges[i].y = bridges[(i + 2) % 3].y + 100;

                                                // After 600 ticks the freshly recycled segment
                                                // becomes the brick bridge, unless one is already
                                                // placed.
                                                if (tick > 600 && !bridgeActive) {
                                                    brickBridgeX = bridges[i].x;
                                                    brickBridgeY = bridges[i].y;
                                                    bridgeActive = true;
                                                    brickBridgeIndex = i;
                                                }
                                                break;
                                            }
                                        }

                                        // The brick bridge follows its host segment so it scrolls
                                        // and is recycled along with it.
                                        if (brickBridgeIndex != -1) {
                                            brickBridgeX = bridges[brickBridgeIndex].x;
                                            brickBridgeY = bridges[brickBridgeIndex].y;
                                        }

                                        // Dropping through the brick bridge needs the player past
                                        // its x + 30, not rising, and either ready or shielded;
                                        // power 1 or 2 skip it. A life is lost only when ready,
                                        // and the fall takes over the next frames.
                                        if ((readyToJump || powerUps[0]) && bridgeActive && !powerUps[1] && !powerUps[2] && playerX > brickBridgeX + 30) {
                                            if (!rising && bound(brickBridgeX + 40, brickBridgeY + 50, 40, 50, playerX + 20, playerY, 63, playerSprite.getHeight())) {
                                                hit = true;
                                                falling = true;
                                                fallingOffBridge = true;
                                                if (readyToJump) {
                                                    lifeCount--;
                                                }
                                                stateTimer = 0;
                                                powerCount = 2;
                                            }
                                        }

                                        // Once the brick bridge's x is at or past the right edge,
                                        // it is released and parked off-screen until tick passes
                                        // 600 again.
                                        if (brickBridgeX >= screenWidth) {
                                            bridgeActive = false;
                                            brickBridgeIndex = -1;
                                            brickBridgeX = -320;
                                            brickBridgeY = screenHeight - 55;
                                        }

                                        obstacles[6].x += 20;
                                        if (obstacles[6].x > -80) {
                                            obstacles[6].y -= 5;
                                        }
                                        if (obstacles[6].x > screenWidth) {
                                            obstacles[6].x = -(700 + Math.abs(random.nextInt() % 100));
                                            obstacles[6].y = 260;
                                        }
                                    }

                                    // The stone is tested against the bridge after both have moved
                                    // this frame, and only while it is still sliding.
                                    if (bridgeActive && stoneActive && !stoneFalling) {
                                        checkStoneHit();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (fallingOffBridge) {
                            if (stoneActive) {
                                if (stoneFalling) {
                                    stoneX -= 5;
                                    stoneY += 15;
                                    System.out.println("stone fall");
                                } else {
                                    stoneFalling = false;
                                    stoneX -= 15;
                                    stoneY += 5;
                                }
                                if (stoneX <= -45 || stoneY > screenHeight) {
                                    stoneActive = false;
                                    stoneFalling = false;
                                    System.out.println("stone fall false");
                                    stoneX = screenWidth;
                                    stoneY = 53;
                                }
                            }

                            // After 20 frames play resumes: the shield is gone and the player is
                            // moved 60 px left and 20 px up from where the fall began.
                            if (stateTimer > 20) {
                                fallingOffBridge = false;
                                hit = false;
                                readyToJump = true;
                                powerUps[0] = false;
                                stateTimer = 0;
                                playerX -= 60;
                                playerY -= 20;
                                // With no lives left the player is not made ready again, and the
                                // next frame's lifeCount check starts game over.
                                if (lifeCount == 0) {
                                    readyToJump = false;
                                }
                            }

                            if (bridgeActive && stoneActive && !stoneFalling) {
                                checkStoneHit();
                            }
                        }
                        break;
                    default:
                        break;
                }

                // repaint only requests a paint, so paint may run on the event thread while the
                // next frame's update is already under way.
                repaint();
                frameStartMillis = System.currentTimeMillis() - frameStartMillis;
                // Pads each frame to 70 ms: an update that took 25 ms sleeps 45 ms, while one
                // taking 70 ms or more does not sleep at all.
                if (frameStartMillis < 70L) {
                    Thread.sleep(70L - frameStartMillis);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the state left by run(). In the play and game-over states it also writes back
     * readyToJump, hit, woodBreaking and screenState, so the visible result depends on paint being
     * called.
     */
    protected final void paint(Graphics graphics) {
        try {
            graphics.setColor(0xFF9A00);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            switch (screenState) {
                case 0:
                    // Anchor 3 is HCENTER|VCENTER, so the logo is centred on (320, 180) over a
                    // white fill.
                    if (stateTimer < 40) {
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
                    } else {
                        // The shift applies to the whole difference, centring the splash
                        // vertically: (360 - height) >> 1.
                        graphics.drawImage(splashImage, 0, screenHeight - splashImage.getHeight() >> 1, 20);
                    }
                    break;
                case 1:
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Every button is drawn normally first; the chosen one is then drawn again
                    // with highlight set to 1 and put back to 0, so the flag lasts for a single
                    // draw.
                    graphics.drawImage(menuBgImage, 0, 0, 20);
                    if (hasSavedGame) {
                        continueButton.paint(graphics);
                    }
                    newButton.paint(graphics);
                    optionButton.paint(graphics);
                    helpButton.paint(graphics);
                    aboutButton.paint(graphics);
                    exitButton.paint(graphics);
                    // Continue is handled apart from the switch because it exists only when
                    // hasSavedGame is true.
                    if (hasSavedGame && selectedItem == 0) {
                        continueButton.highlight = 1;
                        continueButton.paint(graphics);
                        continueButton.highlight = 0;
                    }
                    switch (selectedItem) {
                        case 1: {
                            newButton.highlight = 1;
                            newButton.paint(graphics);
                            newButton.highlight = 0;
                        }
                        break;
                        case 2: {
                            optionButton.highlight = 1;
                            optionButton.paint(graphics);
                            optionButton.highlight = 0;
                        }
                        break;
                        case 3: {
                            helpButton.highlight = 1;
                            helpButton.paint(graphics);
                            helpButton.highlight = 0;
                        }
                        break;
                        case 4: {
                            aboutButton.highlight = 1;
                            aboutButton.paint(graphics);
                            aboutButton.highlight = 0;
                        }
                        break;
                        case 5: {
                            exitButton.highlight = 1;
                            exitButton.paint(graphics);
                            exitButton.highlight = 0;
                        }
                        break;
                        default:
                            break;
                    }
                    break;
                case 2:
                // Game over keeps drawing the frozen play scene under its overlay; drawing order
                // sets the layering, from background up to the time display.
                case 7:
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);

                    graphics.drawImage(backgroundImage, 0, 0, 20);
                    playerSprite.setPosition(playerX, playerY);
                    obstacleSprite.setPosition(obstacles[0].x, obstacles[0].y);
                    fireSprite.setPosition(brickBridgeX - 20, brickBridgeY + 10);
                    rotateSprites[0].setPosition(playerX, playerY);
                    rotateSprites[1].setPosition(playerX, playerY);
                    powerSprite.setPosition(powerItemX, powerItemY);
                    power1Sprite.setPosition(playerX, playerY - 15);
                    power2Sprite.setPosition(power2X, power2Y);
                    power3Sprite.setPosition(power3X, power3Y);
                    stoneSprite.setPosition(stoneX, stoneY);
                    helpSprite.setPosition(playerX + 50, playerY - 40);
                    if (stage == 0) {
                        // The fall sprite sits on the stage's ground line, 132 on stage 0 and 138
                        // on stage 1, under the player's x.
                        downFallSprite.setPosition(playerX, 132);
                    } else {
                        downFallSprite.setPosition(playerX, 138);
                    }
                    downFallAnimSprite.setPosition(playerX - 85, 14);
                    // The wood animation advances once per paint call, not per game frame, and
                    // stops at frame 5 by clearing woodBreaking.
                    if (woodBreaking) {
                        woodSprite.nextFrame();
                        woodSprite.setPosition(obstacles[0].x, obstacles[0].y - 30);
                        woodSprite.paint(graphics);
                        if (woodSprite.getFrame() == 5) {
                            woodBreaking = false;
                            woodSprite.setFrame(0);
                        }
                    } else {
                        obstacleSprite.paint(graphics);
                    }

                    switch (stage) {
                        case 0:
                            graphics.drawImage(cactusImage, obstacles[1].x, obstacles[1].y, 20);
                            // bgImage is drawn after the cactus and before the ground lines, so
                            // the cactus sits behind it and the lines in front.
                            graphics.drawImage(bgImage, 0, 0, 20);
                            graphics.drawImage(line1Image, obstacles[2].x, obstacles[2].y, 20);
                            graphics.drawImage(line2Image, obstacles[3].x, obstacles[3].y, 20);
                            graphics.drawImage(line3Image, obstacles[4].x, obstacles[4].y, 20);
                            graphics.drawImage(line4Image, obstacles[5].x, obstacles[5].y, 20);
                            break;
                        case 1:
                            for (int i = 0; i < bridges.length; i++) {
                                // The host segment of the brick bridge is skipped so the brick
                                // image replaces it rather than overlapping it.
                                if (i != brickBridgeIndex) {
                                    graphics.drawImage(bridgeImages[i], bridges[i].x, bridges[i].y, 20);
                                }
                            }
                            if (brickBridgeIndex >= 0) {
                                graphics.drawImage(bridgeImages[3], brickBridgeX, brickBridgeY, 20);
                            }
                            if (brickBridgeX >= -85 && brickBridgeX <= 75) {
                                fireSprite.paint(graphics);
                            }
                            break;
                        default:
                            break;
                    }

                    // Picks the body sprite: the plain spin when jumping while ready and not hit,
                    // the power spin when jumping with power 0 while not ready, and otherwise a
                    // standing pose for the active power or the plain player.
                    if (!rising && !falling || !readyToJump || hit) {
                        if (!rising && !falling || readyToJump || !powerUps[0] || hit || readyToJump) {
                            if (!readyToJump && !rising && !falling && !powerUps[2] && !powerUps[1] && powerUps[0] && !hit) {
                                if (!fallingOffBridge) {
                                    power1Sprite.paint(graphics);
                                }
                            } else if (!readyToJump && !powerUps[2] && !powerUps[0] && powerUps[1] && !hit) {
                                if (!fallingOffBridge) {
                                    power2Sprite.paint(graphics);
                                }
                            } else if (!readyToJump && !powerUps[0] && !powerUps[1] && powerUps[2] && !hit) {
                                if (!fallingOffBridge) {
                                    power3Sprite.paint(graphics);
                                }
                            } else if (!hit && !powerPickup && lifeCount > 0) {
                                // For 20 frames after a reset the player blinks on tick parity,
                                // and readyToJump is rewritten to match, which run() then reads
                                // for collisions and jumping.
                                if (stateTimer <= 20) {
                                    // blink the player right after a reset
                                    readyToJump = true;
                                    if (tick % 2 == 0 && readyToJump) {
                                        if (!fallingOffBridge) {
                                            playerSprite.paint(graphics);
                                        }
                                    } else {
                                        readyToJump = false;
                                    }
                                } else {
                                    readyToJump = true;
                                    if (!fallingOffBridge && lifeCount > 0) {
                                        playerSprite.paint(graphics);
                                    }
                                }
                            }
                        } else if (!fallingOffBridge) {
                            rotateSprites[1].paint(graphics);
                        }
                    } else if (!fallingOffBridge) {
                        rotateSprites[0].paint(graphics);
                    }

                    // The hint sprite above the player appears only when idle: on the ground with
                    // no power, hit or pickup.
                    if (!powerUps[0] && !powerUps[1] && !powerUps[2] && !hit && !powerPickup && !rising && !falling) {
                        helpSprite.paint(graphics);
                    }

                    // The item shows while drifting with no power active, and also during the
                    // pickup animation, when a power is already set.
                    if (powerItemVisible && !powerUps[0] && !powerUps[1] && !powerUps[2]) {
                        powerSprite.paint(graphics);
                    } else if (powerPickup) {
                        powerSprite.paint(graphics);
                    }

                    // The burst shows for the first 5 frames of a hit and the fall sprite for 12,
                    // or without limit once lives run out.
                    if (hit && (stateTimer <= 5 || lifeCount <= 0) && !fallingOffBridge) {
                        downFallAnimSprite.paint(graphics);
                    }

                    if (hit && (stateTimer <= 12 || lifeCount <= 0)) {
                        if (!fallingOffBridge) {
                            downFallSprite.paint(graphics);
                        }
                    } else {
                        // Clearing hit here, once 12 frames have passed with lives left, is what
                        // ends the frozen state in run().
                        hit = false;
                    }

                    if (fallingOffBridge) {
                        // The player drawn during a bridge fall slides 20 px lower each frame, 400
                        // px after 20 frames, which is past the 360 px screen.
                        graphics.translate(0, stateTimer * 20);
                        if (powerUps[0]) {
                            power1Sprite.paint(graphics);
                        } else {
                            playerSprite.paint(graphics);
                        }
                        graphics.translate(0, -(stateTimer * 20));
                    }
                    graphics.drawImage(treeImage, obstacles[6].x, obstacles[6].y, 20);
                    graphics.drawImage(scoreBoardImage, 0, screenHeight - scoreBoardImage.getHeight(), 20);

                    if (stageIntro) {
                        graphics.drawImage(stageImage, screenWidth - stageImage.getWidth() >> 1, screenHeight - stageImage.getHeight() >> 1, 20);
                        graphics.drawImage(press5Image, screenWidth - press5Image.getWidth() >> 1, (screenHeight - stageImage.getHeight() >> 1) - 70, 20);
                    }
                    stoneSprite.paint(graphics);
                    // The clip is reset before the HUD because drawDigits restores whatever clip
                    // it found.
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    pauseButton.paint(graphics);
                    drawDigits("" + lifeCount, graphics, 84, screenHeight - 32);
                    drawDigits("" + score, graphics, 275, screenHeight - 34);

                    // Time is derived fresh each paint: 125000 ms gives 2 minutes and 5 seconds,
                    // drawn "2 : 5" with no zero padding.
                    minutes = elapsedMillis / 1000 / 60;
                    seconds = elapsedMillis / 1000 % 60;

                    drawDigits("" + minutes, graphics, screenWidth - 150, screenHeight - 34);
                    // The colon starts right after the minute digits, 19 px each, and the seconds
                    // follow 12 px later: for "2" at x 490, the colon is at 509 and the seconds at
                    // 521.
                    drawWrappedText(" : ", graphics, screenWidth - 150 + ("" + minutes).length() * 19, screenHeight - 34, 1, screenWidth, 0);
                    drawDigits("" + seconds, graphics, screenWidth - 150 + ("" + minutes).length() * 19 + 12, screenHeight - 34);

                    // The game-over art appears after 40 frames and the menu returns at 100;
                    // because paint makes this switch, it happens on the first paint with the
                    // timer at 100 or more.
                    if (screenState == 7 && stateTimer > 40) {
                        graphics.drawImage(gameOverImage, 0, 0, 20);
                        drawDigits("" + score, graphics, 321, 131);
                        if (stateTimer >= 100) {
                            screenState = 1;
                        }
                    }
                    break;
                case 3:
                    graphics.drawImage(optionBgImage, 0, 0, 20);

                    // Only the button matching the current setting is drawn, so a toggle
                    // immediately swaps the image shown.
                    if (soundOn) {
                        soundOnButton.paint(graphics);
                    } else {
                        soundOffButton.paint(graphics);
                    }

                    if (selectedItem == 0) {
                        if (soundOn) {
                            soundOnButton.highlight = 1;
                            soundOnButton.paint(graphics);
                            soundOnButton.highlight = 0;
                        } else {
                            soundOffButton.highlight = 1;
                            soundOffButton.paint(graphics);
                            soundOffButton.highlight = 0;
                        }
                    }

                    if (vibrateOn) {
                        vibrateOnButton.paint(graphics);
                    } else {
                        vibrateOffButton.paint(graphics);
                    }

                    if (selectedItem == 1) {
                        if (vibrateOn) {
                            vibrateOnButton.highlight = 1;
                            vibrateOnButton.paint(graphics);
                            vibrateOnButton.highlight = 0;
                        } else {
                            vibrateOffButton.highlight = 1;
                            vibrateOffButton.paint(graphics);
                            vibrateOffButton.highlight = 0;
                        }
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    pauseButton.paint(graphics);
                    break;
                case 4:
                    graphics.drawImage(helpBgImage, 0, 0, 20);
                    pauseButton.paint(graphics);
                    break;
                case 5:
                    graphics.drawImage(aboutBgImage, 0, 0, 20);
                    pauseButton.paint(graphics);
                    break;
                // Unlisted states leave just the orange fill.
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves game state to RMS record store
     */
    private void saveGame() {
        try {
            recordStore = RecordStore.openRecordStore("record", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(60);
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(stage);
            out.writeInt(score);
            out.writeInt(minutes);
            out.writeInt(seconds);
            out.writeBoolean(powerItemVisible);
            out.writeInt(powerItemX);
            out.writeBoolean(readyToJump);
            out.writeBoolean(powerUps[0]);
            out.writeBoolean(powerUps[1]);
            out.writeBoolean(powerUps[2]);
            for (int i = 0; i < obstacles.length; i++) {
                out.writeInt(obstacles[i].x);
                out.writeInt(obstacles[i].y);
            }
            for (int i = 0; i < bridges.length; i++) {
                out.writeInt(bridges[i].x);
                out.writeInt(bridges[i].y);
            }
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrateOn);
            byte[] data = buffer.toByteArray();

            // The first record added to a record store gets id 1, so later saves overwrite that
            // same record.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }

            out.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads game state from RMS record store
     */
    private void loadGame() {
        try {
            recordStore = RecordStore.openRecordStore("record", true);
            if (recordStore.getNumRecords() > 0) {
                byte[] data = recordStore.getRecord(1);
                ByteArrayInputStream buffer = new ByteArrayInputStream(data, 0, data.length);
                DataInputStream in = new DataInputStream(buffer);
                stage = in.readInt();
                score = in.readInt();
                minutes = in.readInt();
                seconds = in.readInt();
                powerItemVisible = in.readBoolean();
                powerItemX = in.readInt();
                readyToJump = in.readBoolean();
                powerUps[0] = in.readBoolean();
                powerUps[1] = in.readBoolean();
                powerUps[2] = in.readBoolean();
                for (int i = 0; i < obstacles.length; i++) {
                    obstacles[i].x = in.readInt();
                    obstacles[i].y = in.readInt();
                }

                for (int i = 0; i < bridges.length; i++) {
                    bridges[i].x = in.readInt();
                    bridges[i].y = in.readInt();
                }
                soundOn = in.readBoolean();
                vibrateOn = in.readBoolean();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when canvas is not visible
     */
    public final void hideNotify() {
        if (screenState == 2) {
            if (hasSavedGame) {
                continueButton.setPosition(((screenWidth - continueButton.width) >> 1) + 175, 30);
                newButton.setPosition(((screenWidth - newButton.width) >> 1) + 175, continueButton.y + 54);
                optionButton.setPosition(((screenWidth - optionButton.width) >> 1) + 175, newButton.y + 54);
                helpButton.setPosition(((screenWidth - helpButton.width) >> 1) + 175, optionButton.y + 54);
                aboutButton.setPosition(((screenWidth - aboutButton.width) >> 1) + 175, helpButton.y + 54);
                exitButton.setPosition(((screenWidth - exitButton.width) >> 1) + 175, aboutButton.y + 54);
            }
            try {
                if (hillPlayer != null) {
                    hillPlayer.stop();
                }
                if (blastPlayer != null) {
                    blastPlayer.stop();
                }
                midlet.display.vibrate(0);
            } catch (MediaException e) {
                e.printStackTrace();
            }
            saveGame();
            paused = true;
            screenState = 1;
        }
    }

    /**
     * Pointer pressed event
     */
    public final void pointerPressed(int x, int y) {
        // Only Continue's onPress result is used, to skip the other buttons; the other buttons'
        // results are discarded, and selection happens on release.
        boolean pressed = false;
        switch (screenState) {
            case 1:
                if (hasSavedGame) {
                    pressed = continueButton.onPress(x, y);
                }

                if (!pressed) {
                    if (newButton.onPress(x, y)) {
                    } else if (optionButton.onPress(x, y)) {
                    } else if (helpButton.onPress(x, y)) {
                    } else if (aboutButton.onPress(x, y)) {
                    } else if (exitButton.onPress(x, y)) {
                    }
                }
                break;

            case 2:
                pauseButton.onPress(x, y);
                break;

            // In options the pause button and whichever sound and vibrate buttons are showing all
            // receive the press.
            case 3:
                pauseButton.onPress(x, y);

                if (soundOn) {
                    soundOnButton.onPress(x, y);
                } else if (!soundOn) {
                    soundOffButton.onPress(x, y);
                } else {
                    if ((x > 228) && (x < 428) &&
                            (y > 106) && (y < 166)) {
                        selectedItem = 0;
                        keyPressed(KEY_NUM5);
                    }
                }

                if (vibrateOn) {
                    vibrateOnButton.onPress(x, y);
                } else if (!vibrateOn) {
                    vibrateOffButton.onPress(x, y);
                } else {
                    if ((x > 128) && (x < 378) &&
                            (y > 180) && (y < 240)) {
                        selectedItem = 1;
                        keyPressed(KEY_NUM5);
                    }
                }
                break;

            case 4:
                pauseButton.onPress(x, y);
                break;

            case 5:
                pauseButton.onPress(x, y);
                break;

            default:
                break;
        }
    }

    /**
     * Pointer released event
     */
    public final void pointerReleased(int x, int y) {
        boolean released = false;
        switch (screenState) {
            case 1:
                // A release on a button sets selectedItem and queues NUM5, so touch takes the same
                // path as the keypad in run(). The assignment inside the condition records whether
                // Continue took the release.
                if (hasSavedGame && (released = continueButton.onRelease(x, y))) {
                    selectedItem = 0;
                    keyPressed(KEY_NUM5);
                }
                if (!released) {
                    if (newButton.onRelease(x, y)) {
                        selectedItem = 1;
                        keyPressed(KEY_NUM5);
                    } else if (optionButton.onRelease(x, y)) {
                        selectedItem = 2;
                        keyPressed(KEY_NUM5);
                    } else if (helpButton.onRelease(x, y)) {
                        selectedItem = 3;
                        keyPressed(KEY_NUM5);
                    } else if (aboutButton.onRelease(x, y)) {
                        selectedItem = 4;
                        keyPressed(KEY_NUM5);
                    } else if (exitButton.onRelease(x, y)) {
                        selectedItem = 5;
                        keyPressed(KEY_NUM5);
                    }
                }
                break;

            case 2:
                // The pause button pauses immediately from the event thread, and any other release
                // during play counts as NUM5, a jump or a banner dismissal.
                if (pauseButton.onRelease(x, y)) {
                    if (hasSavedGame) {
                        continueButton.setPosition(((screenWidth - continueButton.width) >> 1) + 175, 30);
                        newButton.setPosition(((screenWidth - newButton.width) >> 1) + 175, continueButton.y + 54);
                        optionButton.setPosition(((screenWidth - optionButton.width) >> 1) + 175, newButton.y + 54);
                        helpButton.setPosition(((screenWidth - helpButton.width) >> 1) + 175, optionButton.y + 54);
                        aboutButton.setPosition(((screenWidth - aboutButton.width) >> 1) + 175, helpButton.y + 54);
                        exitButton.setPosition(((screenWidth - exitButton.width) >> 1) + 175, aboutButton.y + 54);
                    }
                    try {
                        if (soundOn) {
                            if (hillPlayer != null) {
                                hillPlayer.stop();
                            }
                            if (blastPlayer != null) {
                                blastPlayer.stop();
                            }
                        }
                        midlet.display.vibrate(0);
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                    saveGame();
                    paused = true;
                    screenState = 1;
                } else {
                    keyPressed(KEY_NUM5);
                }
                break;

            case 3:
                if (pauseButton.onRelease(x, y)) {
                    // In options, help and about the pause button acts as back by queuing the
                    // right soft key.
                    keyPressed(rightSoftKey);
                    break;
                }

                if (soundOn) {
                    if (soundOnButton.onRelease(x, y)) {
                        selectedItem = 0;
                        keyPressed(KEY_NUM5);
                    }
                } else {
                    if (soundOffButton.onRelease(x, y)) {
                        selectedItem = 0;
                        keyPressed(KEY_NUM5);
                    }
                }

                if (vibrateOn) {
                    if (vibrateOnButton.onRelease(x, y)) {
                        selectedItem = 1;
                        keyPressed(KEY_NUM5);
                    }
                } else {
                    if (vibrateOffButton.onRelease(x, y)) {
                        selectedItem = 1;
                        keyPressed(KEY_NUM5);
                    }
                }
                break;

            case 4:
                if (pauseButton.onRelease(x, y)) {
                    keyPressed(rightSoftKey);
                }
                break;

            case 5:
                if (pauseButton.onRelease(x, y)) {
                    keyPressed(rightSoftKey);
                }
                break;

            case 7:
                // Any release on the game-over screen is queued as NUM5, which returns to the menu
                // once 60 frames have passed.
                pendingKey = KEY_NUM5;
                break;

            default:
                break;
        }
    }

    /**
     * Key pressed event
     */
    public final void keyPressed(int keyCode) {
        if (Math.abs(keyCode) == leftSoftKey || keyCode == -6) {
            pendingKey = leftSoftKey;
        } else if (Math.abs(keyCode) == rightSoftKey || keyCode == -7) {
            pendingKey = rightSoftKey;
        } else if (keyCode == KEY_NUM1) {
            pendingKey = KEY_NUM1;
        } else if (keyCode == KEY_NUM3) {
            pendingKey = KEY_NUM3;
        } else if (keyCode == KEY_STAR) {
            pendingKey = KEY_STAR;
        } else {
            if (keyCode == KEY_NUM2 || keyCode == -1) {
                pendingKey = KEY_NUM2;
            } else if (keyCode == KEY_NUM8 || keyCode == -2) {
                pendingKey = KEY_NUM8;
            } else if (keyCode == KEY_NUM4 || keyCode == -3) {
                pendingKey = KEY_NUM4;
            } else if (keyCode == KEY_NUM6 || keyCode == -4) {
                pendingKey = KEY_NUM6;
            } else if (keyCode == KEY_NUM5 || keyCode == 103) {
                pendingKey = KEY_NUM5;
            } else {
                switch (getGameAction(keyCode)) {
                    case UP:
                        pendingKey = KEY_NUM2;
                        break;
                    case DOWN:
                        pendingKey = KEY_NUM8;
                        break;
                    case LEFT:
                        pendingKey = KEY_NUM4;
                        break;
                    case RIGHT:
                        pendingKey = KEY_NUM6;
                        break;
                    case FIRE:
                        pendingKey = KEY_NUM5;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Repeats act as fresh presses, so holding a direction keeps stepping through the menu and
     * holding jump keeps retrying the jump.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    static {
        // glyph widths for font1.png and font4.png, indexed from '!'
        byte[] font1Widths = {3, 6, 12, 10, 15, 12, 3, 6, 6, 6, 11, 3, 6, 3, 7, 9, 6, 9, 9, 10, 9, 9, 9, 9, 9, 3, 3, 9, 10, 10, 9, 18, 12, 11, 12, 12, 11, 10, 13, 12, 3, 8, 12, 9, 14, 12, 13, 11, 13, 13, 11, 11, 12, 12, 18, 12, 13, 11, 5, 7, 5, 8, 11, 4, 9, 9, 8, 9, 9, 7, 9, 9, 3, 5, 9, 3, 13, 9, 9, 9, 9, 6, 8, 5, 9, 10, 14, 9, 10, 9, 7, 3, 7, 11, 0, 0};
        byte[] font4Widths = {4, 8, 15, 13, 19, 15, 4, 8, 8, 8, 14, 4, 8, 4, 9, 12, 8, 12, 12, 13, 12, 12, 12, 12, 12, 4, 4, 12, 13, 13, 12, 23, 15, 14, 15, 15, 14, 13, 17, 15, 5, 10, 15, 12, 18, 15, 17, 14, 17, 17, 14, 14, 15, 15, 23, 15, 17, 14, 6, 9, 6, 10, 14, 5, 12, 12, 10, 12, 12, 9, 12, 12, 4, 6, 11, 4, 17, 12, 12, 12, 12, 8, 10, 6, 12, 13, 18, 11, 13, 12, 9, 4, 9, 14, 0, 0};
        // Row 0 pairs with font1.png and row 1 with font4.png; drawWrappedText reads row 1,
        // matching the sheet it draws.
        charWidths = new byte[][]{font1Widths, font4Widths};
        // fixed-point sine (x16384, 0..90 degrees) and tangent (x1024, 0..45 degrees) tables; not used
        short[] sineTable = {0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516,
                4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923,
                9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176,
                12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598,
                14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026,
                16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};
        short[] tangentTable = {0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373,
                393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890,
                922, 955, 989, 1024};
    }
}
