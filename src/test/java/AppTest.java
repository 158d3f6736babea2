/*
 * Starts the MIDlet in the emulator for each case and checks three things: start-up through to the
 * main menu, the yes-or-no exit prompt, and that pausing stops the game loop and drops a key
 * pressed meanwhile. The @After hook ends each run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class AppTest
{
    private Phone phone;

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    @Test
    public void startsFromTheLogoThroughTheLanguageListAndTitleToTheMainMenu() throws Exception
    {
        phone = Phone.start();
        phone.waitFor(2, 5000);
        phone.toMainMenu(0);
        // Pressing down zero times keeps the first language, index 0.
        assertEquals(0, phone.getInt("RacerGame", "language"));
    }

    @Test
    public void exitAsksFirstAndLeavesOnlyOnYes() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu(0);
        // Quit is the last of the eight items; the cursor starts on the third.
        phone.press(Phone.DOWN, 5);
        phone.press(Phone.SELECT);
        phone.waitFor(5, 2000);
        // The left soft key answers no and returns to the menu, state 21. The right soft key
        // answers yes, the MIDlet leaves and the input loop stops.
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(21, 2000);
        phone.press(Phone.SELECT);
        phone.waitFor(5, 2000);
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.left(5000));
        assertFalse((Boolean)phone.get("InputManager", "running"));
    }

    @Test
    public void pausingTheMidletPausesTheGameAndResumingResumesIt() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu(0);
        phone.pauseApp();
        assertFalse((Boolean)phone.get("RacerGame", "running"));
        phone.press(Phone.DOWN);
        phone.resumeApp();
        assertTrue((Boolean)phone.get("RacerGame", "running"));
        // Gives the loop time to handle any queued key before the cursor, which starts at 2, is
        // read.
        Thread.sleep(300);
        // The key pressed while paused is gone.
        assertEquals(2, phone.getInt("RacerGame", "menuCursor"));
    }
}
