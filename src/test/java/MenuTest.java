/*
 * Exercises the main menu and its screens through key codes and touches. It checks screenState,
 * selectedItem and painted pixels against the game's own images. Every test starts from the menu
 * through Host.menu, and the options test also reads the saved record, whose last two booleans
 * hold the sound and vibration choices.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class MenuTest {
    private static int selected() {
        // By the rows the tests check, New is 1 and About is 4, one above each button's place in
        // the 60-px rows; Continue is 0.
        return (Integer) Host.get("selectedItem");
    }

    private static void skip(DataInputStream record, int bytes) throws Exception {
        record.readFully(new byte[bytes]);
    }

    @Test
    public void keysMoveTheHighlightAndWrapPastTheHiddenContinue() throws Exception {
        Host.menu();
        // 50 (the 2 key) steps the index down and wraps, so at most five presses reach About from
        // any start.
        for (int i = 0; i < 5 && selected() != 4; i++) {
            Host.key(50);
        }
        // The selected About button draws its second image; its top is at y 223 and +5 samples
        // inside it.
        assertEquals(Host.colour("about1"), Host.pixel(495, 223 + 5));
        // 56 (the 8 key) steps up from About and wraps to New, not to 0, as no game is saved.
        Host.key(56);
        assertEquals(1, selected());
        assertEquals(Host.colour("new1"), Host.pixel(495, 43 + 5));
        assertEquals(Host.colour("about0"), Host.pixel(495, 223 + 5));
        // From New, 2 wraps back to About.
        Host.key(50);
        assertEquals(4, selected());
        Host.key(50);
        // One more 2 moves to Help (3), and 5 opens it as state 4.
        Host.key(53);
        Host.until("help shows", () -> Host.state() == 4, 1000);
        Host.key(-7);
        Host.key(56);
        // After coming back from Help, one 8 is expected to land on New, not on About.
        assertEquals(1, selected());
    }

    @Test
    public void touchShowsTheSecondImageAndTheReleaseChoosesTheButton() throws Exception {
        Host.menu();
        MenuButton help = (MenuButton) Host.get("helpButton");
        Host.screen.pointerPressed(help.x + 5, help.y + 5);
        // The press alone already draws help1, before any release.
        assertEquals(Host.colour("help1"), Host.pixel(help.x + 5, help.y + 5));
        Host.frames(3);
        // Three frames after a press with no release, the menu is still shown, so a press queues
        // no choice.
        assertEquals(1, Host.state());
        Host.screen.pointerReleased(help.x + 5, help.y + 5);
        Host.until("help shows", () -> Host.state() == 4, 1000);
    }

    @Test
    public void aTouchThatMovesToAnotherButtonChoosesNothing() throws Exception {
        Host.menu();
        MenuButton help = (MenuButton) Host.get("helpButton");
        MenuButton about = (MenuButton) Host.get("aboutButton");
        Host.screen.pointerPressed(help.x + 5, help.y + 5);
        // The release lands on About after the press on Help; a button is chosen only when pressed
        // and released on it, so neither opens.
        Host.screen.pointerReleased(about.x + 5, about.y + 5);
        Host.frames(3);
        assertEquals(1, Host.state());
        // The release clears Help's pressed look, so its normal image is drawn again.
        assertEquals(Host.colour("help0"), Host.pixel(help.x + 5, help.y + 5));
    }

    @Test
    public void optionsToggleSoundAndVibrationAndSaveTheChoices() throws Exception {
        Host.menu();
        Host.press("optionButton");
        Host.until("options show", () -> Host.state() == 3, 1000);
        assertEquals(Host.colour("optionBg"), Host.pixel(2, 2));
        boolean sound = (Boolean) Host.get("soundOn");
        boolean vibrate = (Boolean) Host.get("vibrateOn");
        // Each 5 flips the setting on the row selected at that moment; the 2 and the two 8s move
        // between the sound and vibration rows.
        Host.key(50);
        Host.key(53);
        Host.key(56);
        Host.key(56);
        Host.key(53);
        assertEquals(!sound, Host.get("soundOn"));
        assertEquals(!vibrate, Host.get("vibrateOn"));
        // The sound button's image follows the new value: soundoff0 once sound has been turned
        // off, soundon0 once it is on.
        assertEquals(Host.colour(sound ? "soundoff0" : "soundon0"), Host.pixel(382 + 5, 117 + 5));
        Host.key(-7);
        assertEquals(1, Host.state());
        DataInputStream record = Host.record();
        // The record is 107 bytes and the two choices are its last two booleans, so 105 bytes are
        // skipped.
        skip(record, 105);
        assertEquals(!sound, record.readBoolean());
        assertEquals(!vibrate, record.readBoolean());

        Host.press("optionButton");
        Host.until("options show", () -> Host.state() == 3, 1000);
        // The button drawn for the current sound state toggles it back when touched.
        Host.press(sound ? "soundOffButton" : "soundOnButton");
        Host.until("sound is toggled back", () -> Host.get("soundOn").equals(sound), 1000);
        // Leaving options through the pause button also saves, as the record read next shows.
        Host.press("pauseButton");
        Host.until("the menu shows", () -> Host.state() == 1, 1000);
        record = Host.record();
        skip(record, 105);
        assertEquals(sound, record.readBoolean());
    }

    @Test
    public void helpAndAboutShowTheirScreensAndGoBack() throws Exception {
        Host.menu();
        Host.press("helpButton");
        Host.until("help shows", () -> Host.state() == 4, 1000);
        assertEquals(Host.colour("helpBg"), Host.pixel(2, 2));
        Host.key(-7);
        assertEquals(1, Host.state());
        Host.press("aboutButton");
        Host.until("about shows", () -> Host.state() == 5, 1000);
        assertEquals(Host.colour("aboutBg"), Host.pixel(2, 2));
        // About draws the pause button near the bottom-right corner, and touching it returns to
        // the menu.
        assertEquals(Host.colour("pause0"), Host.pixel(600, 320));
        Host.press("pauseButton");
        Host.until("the menu shows", () -> Host.state() == 1, 1000);
    }

    @Test
    public void starKeyMovesEveryBridgeOneScrollStep() throws Exception {
        Host.menu();
        Obstacle[] bridges = (Obstacle[]) Host.get("bridges");
        int[] before = {bridges[0].x, bridges[0].y, bridges[1].x, bridges[1].y, bridges[2].x, bridges[2].y};
        // 42 is the * key; on the menu it moves every bridge 15 px right and 5 px up.
        Host.key(42);
        for (int i = 0; i < 3; i++) {
            assertEquals(before[2 * i] + 15, bridges[i].x);
            assertEquals(before[2 * i + 1] - 5, bridges[i].y);
        }
    }
}
