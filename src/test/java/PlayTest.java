/*
 * Plays real games through Host and checks the rules seen in GameScreen's fields: the start
 * values, a jump and the rock hit, stones, pausing three ways, loading a handwritten record
 * through Continue, and game over. Each test begins a fresh game with Host.newGame. Host.set moves
 * only tick or lifeCount, to skip play that would take too long.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest {
    /**
     * Waits up to 15 seconds for the hit flag; both rocks and stones set it.
     */
    private static void waitForHit() {
        Host.until("a hit", () -> Host.flag("hit"), 15000);
    }

    @Test
    public void newGameStartsAtStageZeroWithTwentyLivesAndTheMenuGainsContinue() throws Exception {
        Host.newGame();
        assertEquals(0, Host.number("stage"));
        assertEquals(20, Host.number("lifeCount"));
        assertEquals(0, Host.number("score"));
        assertEquals(Host.colour("background"), Host.pixel(2, 2));
        assertEquals(0, Host.number("minutes"));
        assertEquals(0, Host.number("seconds"));
        // The clock digits come from the num image near the bottom, 32 px above the 360-px
        // screen's edge.
        assertEquals(Host.colour("num"), Host.pixel(84 + 5, 360 - 32 + 5));
        // -6 pauses play to the menu, which then draws the Continue button above New.
        Host.key(-6);
        MenuButton continueButton = (MenuButton) Host.get("continueButton");
        assertEquals(Host.colour("continue0"), Host.pixel(continueButton.x + 5, 35));
    }

    @Test
    public void thePlayerJumpsAndTheRockCostsALifeWithTheExplosionThenScoresOnPassing() throws Exception {
        Host.newGame();
        Host.key(53);
        // A jump lifts playerY to 5 or less and brings it back to 129 with falling cleared.
        Host.until("the jump peaks", () -> Host.number("playerY") <= 5, 2000);
        Host.until("the player lands", () -> Host.number("playerY") == 129 && !Host.flag("falling"), 2000);
        // Counting vibrations first lets only the ones after the hit be searched for the 500 ms
        // pulse.
        int vibrations = Host.vibrations.size();
        waitForHit();
        assertEquals(19, Host.number("lifeCount"));
        // After the hit, the explosion image covers the point (200, 30).
        assertEquals(Host.colour("down_fallanim"), Host.pixel(200, 30));
        Host.until("the hit vibrates", () -> Host.vibrations.subList(vibrations, Host.vibrations.size()).contains(500), 1000);
        // readyToJump goes false while the player blinks after a hit.
        Host.until("the player blinks", () -> !Host.flag("readyToJump"), 3000);
        Host.until("the rock passes", () -> Host.number("score") > 0, 5000);
        int score = Host.number("score");
        // The 16-px scoring window catches a rock moving 15 px a frame once or twice.
        assertTrue("score " + score, score == 5 || score == 10);
    }

    @Test
    public void aStoneScoresTenWhenJumpedAndCostsALifeAndTenPointsWhenItHits() throws Exception {
        Host.newGame();
        // obstacles[0] is the rock; its x is read live from the game's array.
        Obstacle rock = ((Obstacle[]) Host.get("obstacles"))[0];
        for (int stone = 0; stone < 2; stone++) {
            // A stone starts on frame 200 only while the rock is on the right half; waiting for the
            // rock to have passed the scoring window keeps the score to the stone's own.
            Host.until("the rock has passed", () -> rock.x > 520 && rock.x < 590 && Host.number("stateTimer") > 28 && !Host.flag("hit"), 15000);
            int lives = Host.number("lifeCount");
            int score = Host.number("score");
            // With tick at 199, the next frame is 200.
            Host.set("tick", 199);
            Host.until("a stone rolls", () -> Host.flag("stoneActive"), 1000);
            if (stone == 0) {
                Host.until("the stone comes near", () -> Host.number("stoneX") <= 430, 2000);
                // Jumping once the stone is at x 430 or less clears it: the stone leaves with no
                // life lost and 10 points added.
                Host.key(53);
                Host.until("the stone passes", () -> !Host.flag("stoneActive"), 3000);
                assertEquals(lives, Host.number("lifeCount"));
                assertEquals(score + 10, Host.number("score"));
            } else {
                // Without a jump the second stone hits, costing one life and 10 points.
                waitForHit();
                assertEquals(lives - 1, Host.number("lifeCount"));
                assertEquals(score - 10, Host.number("score"));
            }
        }
    }

    @Test
    public void pauseByKeyButtonOrHidingStopsAndSavesAndShowsContinue() throws Exception {
        // obstacles[1], named cactus here, is the second scenery object; its live x and y must
        // match what the pause saved.
        Obstacle cactus = ((Obstacle[]) Host.get("obstacles"))[1];
        for (int way = 0; way < 3; way++) {
            Host.newGame();
            Host.frames(5);
            int vibrations = Host.vibrations.size();
            if (way == 0) {
                Host.key(-6);
            } else if (way == 1) {
                Host.press("pauseButton");
            } else {
                // Showing another Displayable hides the game canvas, and the hiding alone must
                // pause play to the menu.
                Host.midlet.display.setCurrent(new Form("another screen"));
                Host.until("the game is hidden", () -> Host.state() == 1, 2000);
                Host.midlet.display.setCurrent(Host.screen);
            }
            assertEquals(1, Host.state());
            assertTrue(Host.flag("paused"));
            // A vibrate of length 0 stops any running vibration, and each way of pausing must send
            // one.
            assertTrue(Host.vibrations.subList(vibrations, Host.vibrations.size()).contains(0));
            assertFalse(Host.playing("hillPlayer"));
            MenuButton continueButton = (MenuButton) Host.get("continueButton");
            assertEquals(Host.colour("continue0"), Host.pixel(continueButton.x + 5, 35));
            DataInputStream record = Host.record();
            // Skips 33 bytes: four ints, a boolean, an int, four booleans, and the first scenery
            // pair, so the next two ints are the cactus's.
            record.readFully(new byte[4 * 4 + 1 + 4 + 4 + 8]);
            assertEquals(cactus.x, record.readInt());
            assertEquals(cactus.y, record.readInt());
        }
    }

    @Test
    public void continueLoadsTheRecordAndPlayGoesOnFromIt() throws Exception {
        Host.newGame();
        Host.key(-6);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Seven x, y pairs in the order of the obstacles array; obstacles[6], the tree, comes last
        // at (-400, 240).
        int[] scenery = {-210, 200, -320, 250, -60, 330, -170, 340, -330, 350, -340, 314, -400, 240};
        int[] bridges = {290, 115, -30, 215, -350, 315};
        // Head of the record: four ints with score 345 second, a boolean, an int, then four
        // booleans, 25 bytes in the layout Host.record reads.
        out.writeInt(0);
        out.writeInt(345);
        out.writeInt(0);
        out.writeInt(9);
        out.writeBoolean(false);
        out.writeInt(-40);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        for (int value : scenery) {
            out.writeInt(value);
        }
        // Three bridge pairs follow the scenery, making 105 bytes before the two choices.
        for (int value : bridges) {
            out.writeInt(value);
        }
        // The sound and vibration choices, both off, as asserted after loading.
        out.writeBoolean(false);
        out.writeBoolean(false);
        RecordStore store = RecordStore.openRecordStore("record", false);
        // The pause above already saved record 1, so setRecord replaces it with this one.
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();

        // With a saved game, moving down past About wraps to Continue.
        Host.key(50);
        assertEquals(4, Host.number("selectedItem"));
        Host.key(56);
        assertEquals(0, Host.number("selectedItem"));
        Host.key(53);
        assertEquals(2, Host.state());
        assertEquals(345, Host.number("score"));
        assertFalse(Host.flag("soundOn"));
        assertFalse(Host.flag("vibrateOn"));
        Obstacle[] loaded = (Obstacle[]) Host.get("bridges");
        for (int i = 0; i < 3; i++) {
            assertEquals(bridges[2 * i], loaded[i].x);
            assertEquals(bridges[2 * i + 1], loaded[i].y);
        }
        Obstacle tree = ((Obstacle[]) Host.get("obstacles"))[6];
        int treeX = tree.x;
        // The bound lets the tree move up to 60 px, 20 × 3, between the load and this read.
        assertTrue("the tree starts from the record", treeX >= -400 && treeX <= -400 + 20 * 3);
        Host.frames(3);
        assertTrue("play goes on", tree.x > treeX);
        assertEquals(Host.colour("background"), Host.pixel(2, 2));
        // The sound and vibration choices go back on, through Options, for the other tests.
        Host.key(-6);
        Host.press("optionButton");
        Host.press("soundOffButton");
        Host.press("vibrateOffButton");
        Host.key(-7);
    }

    @Test
    public void gameOverShowsThePictureAndGoesBackToTheMenuWithoutContinue() throws Exception {
        for (int way = 0; way < 2; way++) {
            Host.newGame();
            // With one life left, the next hit ends the game in state 7.
            Host.set("lifeCount", 1);
            Host.until("game over", () -> Host.state() == 7, 15000);
            assertFalse(Host.playing("hillPlayer"));
            // After stateTimer passes 41, the game-over picture and the score digits are drawn.
            Host.until("the picture shows", () -> Host.number("stateTimer") > 41, 5000);
            assertEquals(Host.colour("gameover"), Host.pixel(2, 2));
            assertEquals(Host.colour("num"), Host.pixel(321 + 5, 131 + 5));
            if (way == 0) {
                Host.key(53);
                Host.frames(2);
                assertEquals("5 before frame 60 is ignored", 7, Host.state());
                Host.until("frame 60", () -> Host.number("stateTimer") > 61, 3000);
                Host.key(53);
                // After frame 60, a 5 returns to the menu within 400 ms.
                Host.until("the menu, at once", () -> Host.state() == 1, 400);
            } else {
                // Left alone, the game-over screen stays through frame 95 and then returns to the
                // menu by itself.
                Host.until("frame 95", () -> Host.number("stateTimer") >= 95, 5000);
                assertEquals(7, Host.state());
                Host.until("the menu", () -> Host.state() == 1, 1000);
            }
            // Game over clears the saved game, so nothing is drawn where Continue would be.
            assertFalse(Host.flag("hasSavedGame"));
            assertEquals(Host.colour("menu_bg"), Host.pixel(495, 35));
        }
    }
}
