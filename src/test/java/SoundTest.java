/*
 * Runs a game with sound and vibration off, then one with both on. It checks whether the Players
 * exist and play, and whether the hit sends a 500 ms vibration.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class SoundTest {
    private static List<Integer> since(int vibrations) {
        return Host.vibrations.subList(vibrations, Host.vibrations.size());
    }

    @Test
    public void soundAndVibrationFollowPlayAndTheOptions() throws Exception {
        // Switched off first, so that the blast's one play (the host does not rewind) is left for
        // the part with sound on.
        Host.menu();
        Host.press("optionButton");
        // The buttons drawn for the current on state turn each setting off when touched.
        Host.press("soundOnButton");
        Host.press("vibrateOnButton");
        Host.key(-7);
        Host.newGame();
        int vibrations = Host.vibrations.size();
        Host.until("a hit", () -> (Boolean) Host.get("hit"), 15000);
        Host.frames(3);
        // With sound off no Player is created, so both fields stay null.
        assertNull(Host.get("hillPlayer"));
        assertNull(Host.get("blastPlayer"));
        // With vibration off, the hit sends no 500 ms pulse.
        assertFalse(since(vibrations).contains(500));

        Host.key(-6);
        Host.press("optionButton");
        Host.press("soundOffButton");
        Host.press("vibrateOffButton");
        Host.key(-7);
        Host.newGame();
        Host.until("the hill loop plays", () -> Host.playing("hillPlayer"), 2000);
        int vibrationsOn = Host.vibrations.size();
        Host.until("a hit", () -> (Boolean) Host.get("hit"), 15000);
        Host.until("the blast plays", () -> Host.playing("blastPlayer"), 1000);
        // With vibration on, the hit sends a 500 ms pulse.
        assertTrue(since(vibrationsOn).contains(500));
        Host.key(-6);
        assertFalse(Host.playing("hillPlayer"));
        // Pausing stops the hill loop and sends vibrate(0).
        assertTrue(since(vibrationsOn).contains(0));
        Host.frames(3);
        assertFalse("the menu stays silent", Host.playing("hillPlayer"));
    }
}
