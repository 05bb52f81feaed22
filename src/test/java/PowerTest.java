/*
 * Checks the power items twice in one game. Setting tick to 399 brings an item, and a jump once it
 * is at x 180 tries to catch it; exactly one powerUps flag must then turn on. Power 0 sets
 * powerCount to 3 and smashes the rock, while powers 1 and 2 lift the player clear of hits until
 * they end; then play must go on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class PowerTest {
    @Test
    public void aPowerItemGivesOnePowerThatEndsAndPlayGoesOn() throws Exception {
        Host.newGame();
        // powerUps is the game's own array, so the lambdas below see its flags change.
        boolean[] powers = (boolean[]) Host.get("powerUps");
        for (int pickup = 0; pickup < 2; pickup++) {
            // Up to five items are tried for each pickup, as a jump can miss.
            for (int attempt = 0; attempt < 5 && !(Boolean) Host.get("powerPickup"); attempt++) {
                Host.until("no hit", () -> !(Boolean) Host.get("hit") && Host.number("stateTimer") > 28, 5000);
                Host.set("tick", 399);
                Host.until("the item flies in", () -> Host.number("powerItemX") >= 180, 3000);
                Host.key(53);
                Host.until("the item is caught or gone", () -> (Boolean) Host.get("powerPickup") || !(Boolean) Host.get("powerItemVisible"), 5000);
            }
            assertEquals(1, (powers[0] ? 1 : 0) + (powers[1] ? 1 : 0) + (powers[2] ? 1 : 0));
            int lives = Host.number("lifeCount");
            if (powers[0]) {
                assertEquals(3, Host.number("powerCount"));
                Sprite rock = (Sprite) Host.get("obstacleSprite");
                // Frame 1 of the obstacle sprite is the smashed rock.
                Host.until("the rock is smashed", () -> rock.getFrame() == 1, 10000);
                Host.until("the power ends", () -> !powers[0], 60000);
            } else {
                Host.frames(16);
                if (powers[1]) {
                    // Each lifting power draws its own image at a different height, sampled at y
                    // 10 or y 35.
                    assertEquals(Host.colour("playerpower2"), Host.pixel(275, 10));
                } else {
                    assertEquals(Host.colour("playerpower3"), Host.pixel(275, 35));
                }
                Host.until("the power ends", () -> !powers[1] && !powers[2], 15000);
                assertEquals("nothing hits a lifted player", lives, Host.number("lifeCount"));
            }
            assertEquals(2, Host.state());
            int tick = Host.number("tick");
            Host.frames(3);
            // tick must rise within three frames, so the game loop was not left stopped.
            assertTrue("play goes on", Host.number("tick") > tick);
        }
    }
}
