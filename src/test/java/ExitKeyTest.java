/*
 * Checks that the -7 key on the main menu ends the MIDlet and leaves a 107-byte record.
 */
import org.junit.Test;

import org.microemu.MIDletBridge;

public class ExitKeyTest {
    @Test
    public void theRightSoftKeyOnTheMenuSavesAndEndsTheMidlet() throws Exception {
        Host.menu();
        Host.screen.keyPressed(-7);
        Host.until("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != Host.midlet, 2000);
        Host.record();
    }
}
