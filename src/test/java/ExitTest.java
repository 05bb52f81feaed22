import org.junit.Test;

import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void theExitItemSavesAndEndsTheMidlet() throws Exception {
        Host.menu();
        Host.press("exitButton");
        Host.until("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != Host.midlet, 2000);
        // Nothing saved before in this run, so the record is the exit's save.
        Host.record();
    }
}
