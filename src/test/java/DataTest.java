/*
 * Checks what GameData keeps: settings, name, unlocks and records, which are written on leaving
 * Options and read back on a second start over file-backed RecordStores. It also checks the reset
 * prompt, the lock on later tracks and the row sort. Values are set straight into static fields
 * through reflection and then saved through the menus. The two helpers walk the menus from
 * wherever the cursor happens to be.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class DataTest
{
    private Phone phone;

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    /**
     * Moves down from the current cursor to item 4. From cursor 2 that is two presses; from 4, a
     * count of 0 presses nothing, so this also works when the cursor is already on Options. State
     * 28 is the options screen.
     */
    private void toOptions() throws Exception
    {
        // Options is the fifth of the main menu's items.
        phone.press(Phone.DOWN, 4 - phone.getInt("RacerGame", "menuCursor"));
        phone.press(Phone.SELECT);
        phone.waitFor(28, 1000);
    }

    /**
     * The reset prompt, state 30, is the third item of Options.
     */
    private void toResetPrompt() throws Exception
    {
        toOptions();
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.SELECT);
        phone.waitFor(30, 1000);
    }

    @Test
    public void settingsNameUnlocksAndRecordsComeBackWhenTheMidletStartsAgain() throws Exception
    {
        // A new, empty user.home gives the file store no records, which the first-start values
        // below rely on.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        phone = Phone.startKeepingRecords();
        phone.toMainMenu(0);
        // The first start.
        assertEquals(1, phone.getInt("GameData", "soundOn"));
        assertEquals(1, phone.getInt("GameData", "vibration"));
        assertEquals(0, phone.getInt("GameData", "speedUnits"));
        assertEquals(1, phone.getInt("GameData", "tracksUnlocked"));
        assertEquals(0, ((int[])phone.get("GameData", "bestTimes"))[48]);
        String name = (String)phone.get("GameData", "driverName");
        // The name made on a first start must match neither the default name nor the cheat name.
        assertFalse(name.equals(phone.get("GameData", "defaultName")) || name.equals(phone.get("GameData", "cheatName")));
        phone.set("GameData", "driverName", "Ada");
        phone.set("GameData", "steeringSetting", 2);
        phone.set("GameData", "wingSetting", 0);
        phone.set("GameData", "tracksUnlocked", 5);
        phone.set("GameData", "newTrackUnlocked", true);
        ((int[])phone.get("GameData", "bestTimes"))[50] = 4321;
        ((String[])phone.get("GameData", "bestNames"))[50] = "Ada";
        // Options: view one to the right, sound and vibration off, the other units; back writes
        // them.
        toOptions();
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.SELECT);
        // Leaving Options with the left soft key writes the settings, including the fields set
        // above. Stopping then ends this MIDlet before the second start reads the same files.
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(21, 1000);
        phone.stop();

        phone = Phone.startKeepingRecords();
        // State 2 is reached before the language list, so the records are already loaded at that
        // point.
        phone.waitFor(2, 5000);
        assertEquals(0, phone.getInt("GameData", "soundOn"));
        assertEquals(0, phone.getInt("GameData", "vibration"));
        assertEquals(1, phone.getInt("GameData", "speedUnits"));
        assertEquals(1, phone.getInt("GameData", "viewStyle"));
        assertEquals(2, phone.getInt("GameData", "steeringSetting"));
        assertEquals(0, phone.getInt("GameData", "wingSetting"));
        assertEquals("Ada", phone.get("GameData", "driverName"));
        assertEquals(5, phone.getInt("GameData", "tracksUnlocked"));
        assertTrue((Boolean)phone.get("GameData", "newTrackUnlocked"));
        assertEquals(4321, ((int[])phone.get("GameData", "bestTimes"))[50]);
        assertEquals("Ada", ((String[])phone.get("GameData", "bestNames"))[50]);
    }

    @Test
    public void resettingRecordsAsksFirstAndEmptiesThemOnYes() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu(0);
        ((int[])phone.get("GameData", "bestTimes"))[3] = 1234;
        ((String[])phone.get("GameData", "bestNames"))[3] = "Ada";
        toResetPrompt();
        // No returns to the menu and leaves the record untouched.
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(21, 1000);
        assertEquals(1234, ((int[])phone.get("GameData", "bestTimes"))[3]);
        // The cursor now rests on Options, so toResetPrompt presses down zero times.
        toResetPrompt();
        // Yes empties all 96 best times and the names, then returns to Options, state 28.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(28, 1000);
        assertArrayEquals(new int[96], (int[])phone.get("GameData", "bestTimes"));
        assertEquals("", ((String[])phone.get("GameData", "bestNames"))[3]);
    }

    @Test
    public void aLockedTrackStartsOnlyForTheDefaultName() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu(0);
        // From the starting item 2, Up moves to item 1, whose track list is state 23. Right picks
        // the second track, which is locked because a new in-memory store opens only one.
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.waitFor(23, 1000);
        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        // Fire on the locked track stays on the list; once the name equals defaultName, the same
        // fire reaches state 24.
        assertEquals(23, phone.state());
        phone.set("GameData", "driverName", phone.get("GameData", "defaultName"));
        phone.press(Phone.SELECT);
        phone.waitFor(24, 1000);
    }

    @Test
    public void sortRowsOrdersRowsRisingAndKeepsEachRowWhole() throws Exception
    {
        phone = Phone.start();
        phone.waitFor(2, 5000);
        int rows[][] = {
            {300, 0}, {100, 1}, {0x57e40, 2}, {300, 3}, {50, 4}
        };
        // Sorts rows 0 to 3 inclusive by their first value. Row 4 stays last even though its 50 is
        // the smallest, and the two 300s keep their order, row 0 before row 3.
        phone.call("GameData", "sortRows", rows, 0, 3);
        assertArrayEquals(new int[][] {
            {100, 1}, {300, 0}, {300, 3}, {0x57e40, 2}, {50, 4}
        }, rows);
    }
}
