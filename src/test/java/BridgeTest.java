/*
 * Drives one game into the bridge stage. Tick jumps bring the stage banner, the brick bridge and
 * the falling stone, and a second 5 after the banner's 20th frame closes it. The test reads
 * GameScreen fields and painted pixels through Host, and ends by checking that a fall into the gap
 * costs one life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class BridgeTest {
    @Test
    public void theBridgeStageBringsBridgesTheBrickBridgeGapAndTheFire() throws Exception {
        Host.newGame();
        Host.until("the hill loop plays", () -> Host.playing("hillPlayer"), 2000);
        // Moves the frame counter forward so the stage change comes within the one-second wait
        // instead of after long play.
        Host.set("tick", 1199);
        Host.until("the stage banner", () -> Host.flag("stageIntro"), 1000);
        assertEquals(1, Host.number("stage"));
        // While the banner shows, the hill loop is expected to be stopped and the banner image to
        // cover the screen's centre.
        assertFalse(Host.playing("hillPlayer"));
        assertEquals(Host.colour("stage"), Host.pixel(320, 180));
        Host.key(53);
        assertTrue("5 in the banner's first 20 frames is ignored", Host.flag("stageIntro"));
        Host.until("frame 21", () -> Host.number("stateTimer") > 21, 3000);
        Host.key(53);
        assertFalse(Host.flag("stageIntro"));
        // The new stage swaps the obstacle sprite for one 97 px wide.
        assertEquals(97, ((Sprite) Host.get("obstacleSprite")).getWidth());

        Obstacle[] bridges = (Obstacle[]) Host.get("bridges");
        // bridges is the game's live array, so this lambda sees the positions the game thread
        // moves; any of the three may be the one placed at (-320, 305).
        Host.until("a bridge is recycled behind the others", () -> bridges[0].x == -320 && bridges[0].y == 305
                || bridges[1].x == -320 && bridges[1].y == 305 || bridges[2].x == -320 && bridges[2].y == 305, 3000);
        Host.set("tick", 600);
        Host.until("the brick bridge comes", () -> Host.flag("bridgeActive"), 3000);
        assertTrue(Host.number("brickBridgeIndex") >= 0);

        Host.until("the fire's place", () -> Host.number("brickBridgeX") >= -70, 3000);
        Host.pixel(0, 0);
        Sprite fire = (Sprite) Host.get("fireSprite");
        // The pixel 149 px right and 20 px down from the fire sprite's corner must have the fire
        // image's flat colour.
        assertEquals(Host.colour("fire"), Host.pixel(fire.getX() + 149, fire.getY() + 20));

        Host.until("the brick bridge is near", () -> Host.number("brickBridgeX") >= 0, 3000);
        Host.set("tick", 749);
        Host.until("the stone drops into the gap", () -> Host.flag("stoneFalling"), 3000);
        int stoneY = Host.number("stoneY");
        Host.frames(2);
        // Two frames are 140 ms of sleep, so the stone must have dropped at least 15 px in that
        // time.
        assertTrue(Host.number("stoneY") >= stoneY + 15);

        // lives and stateTimer just before the fall. A fall in the blink after a hit may keep the
        // life, as the blink flips readyToJump, so such a fall waits for the next brick bridge.
        int[] before = new int[2];
        // before[1] starts at 0, so the first fall always runs; another fall is waited for only
        // while the last one began with stateTimer at 20 or less, up to three falls.
        for (int fall = 0; fall < 3 && before[1] <= 20; fall++) {
            Host.until("the player is back on the bridges", () -> !Host.flag("fallingOffBridge"), 5000);
            Host.until("the player falls into the gap", () -> {
                boolean fell = Host.flag("fallingOffBridge");
                if (!fell) {
                    before[0] = Host.number("lifeCount");
                    before[1] = Host.number("stateTimer");
                }
                return fell;
            }, 15000);
        }
        // Only the last fall, whose lives were kept in before[0], is checked for costing exactly
        // one life.
        assertEquals(before[0] - 1, Host.number("lifeCount"));
    }
}
