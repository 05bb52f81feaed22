/*
 * Checks startup. It expects a white screen with the logo at its centre, then the splash once
 * stateTimer passes 41, then the menu with the record store created and five buttons in 60-px rows
 * from y 43, with Continue not drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheLogoThenTheSplashThenTheMenuWithoutContinue() throws Exception {
        Host.start();
        assertEquals(0xFFFFFF, Host.pixel(2, 2));
        assertEquals(Host.colour("nextwavelogo"), Host.pixel(320, 180));
        Host.until("the splash", () -> (Integer) Host.get("stateTimer") > 41, 5000);
        assertEquals(Host.colour("splash"), Host.pixel(2, 2));
        Host.until("the menu", () -> Host.state() == 1, 5000);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("record"));
        assertEquals(Host.colour("menu_bg"), Host.pixel(2, 2));
        String[] items = {"new", "option", "help", "about", "exit"};
        for (int i = 0; i < items.length; i++) {
            // Row i's top is at 43 + 60 × i, and +5 samples inside the button at x 495.
            assertEquals(items[i], Host.colour(items[i] + "0"), Host.pixel(495, 43 + 60 * i + 5));
        }
        // Continue is hidden: nothing is drawn above New.
        assertEquals(Host.colour("menu_bg"), Host.pixel(495, 35));
        // Guards the check above: if continue0 had the background's colour, an empty pixel would
        // prove nothing.
        assertNotEquals(Host.colour("continue0"), Host.colour("menu_bg"));
    }
}
