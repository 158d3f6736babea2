/*
 * Checks that picking a language loads its text table line for line and wraps its help into lines
 * that fit the body font and break at each '|'. It also checks that fire pages through the help
 * and back to the menu. Finally, it checks that the name keyboard types both cases, spaces and
 * deletes, within six letters. The keyboard moves rely on the cursor wrapping round the 6 x 5
 * grid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

public class TextTest
{
    private Phone phone;

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    @Test
    public void pickingALanguageLoadsItsTableAndWrapsItsHelpIntoPages() throws Exception
    {
        phone = Phone.start();
        // Deutsch, the second language.
        phone.toMainMenu(1);
        assertEquals(1, phone.getInt("RacerGame", "language"));
        String lines[] = new String(Files.readAllBytes(Paths.get("src/main/pack/text1")), "UTF-8").split("\n");
        // Ids count from 1, because loadText keeps entry 0 empty, so id n is file line n.
        for(int id = 1; id <= lines.length; id++)
            assertEquals(lines[id - 1], phone.text("getText", id));
        // The help is text id 49.
        char help[] = lines[48].toCharArray();
        short starts[] = (short[])phone.get("RacerGame", "helpLineStarts");
        short lengths[] = (short[])phone.get("RacerGame", "helpLineLengths");
        int count = phone.getInt("RacerGame", "helpLineCount");
        Object renderer = phone.get("RacerGame", "textRenderer");
        java.lang.reflect.Field fonts = renderer.getClass().getDeclaredField("fonts");
        fonts.setAccessible(true);
        // The body face, fonts[0], is the one the wrap measured with.
        Font body = ((Font[])fonts.get(renderer))[0];
        int ends = 0;
        for(int i = 0; i < count; i++)
        {
            // Each line must fit in 172 pixels and hold no '|'. A line that ends just before a '|'
            // counts as a forced break.
            assertTrue(body.charsWidth(help, starts[i], lengths[i]) <= 172);
            assertEquals(-1, new String(help, starts[i], lengths[i]).indexOf('|'));
            if(starts[i] + lengths[i] < help.length && help[starts[i] + lengths[i]] == '|')
                ends++;
        }
        int bars = 0;
        for(int i = 0; i < help.length; i++)
            if(help[i] == '|')
                bars++;
        // Every bar must end exactly one line.
        assertEquals(bars, ends);
        // Help is the sixth menu item, three below the cursor; fire pages on, and past the last
        // page returns to the menu.
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.SELECT);
        phone.waitFor(26, 1000);
        // Ceiling division: 23 lines in pages of 10 gives (23 + 9) / 10 = 3 pages. Two presses
        // then stay on help, state 26, and the third returns to the menu.
        int pages = (count + phone.getInt("RacerGame", "helpPageSize") - 1) / phone.getInt("RacerGame", "helpPageSize");
        phone.press(Phone.SELECT, pages - 1);
        assertEquals(26, phone.state());
        phone.press(Phone.SELECT);
        assertEquals(21, phone.state());
    }

    @Test
    public void nameEntryTypesBothCasesSpaceAndDeleteUpToSixLetters() throws Exception
    {
        phone = Phone.start();
        phone.toMainMenu(0);
        // Options, then its first item, the driver's name; the keyboard's cursor is on A.
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        phone.waitFor(22, 1000);
        // Up wraps to the last row: space, delete, case, done from its third column.
        phone.press(Phone.UP);
        phone.press(Phone.RIGHT, 3);
        phone.press(Phone.SELECT, 6);
        assertEquals("", phone.get("GameData", "driverName"));
        // Column 5 is key 29, done; with an empty name it stays in state 22.
        phone.press(Phone.RIGHT, 2);
        phone.press(Phone.SELECT);
        assertEquals(22, phone.state());
        // Down wraps to the first row: F.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.press(Phone.UP);
        phone.press(Phone.LEFT);
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.press(Phone.UP);
        // Row 4, column 2 is key 26, which types a space.
        phone.press(Phone.LEFT, 2);
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT, 2);
        phone.press(Phone.SELECT, 2);
        assertEquals("Fe aa", phone.get("GameData", "driverName"));
        phone.press(Phone.SELECT);
        assertEquals("Fe aaa", phone.get("GameData", "driverName"));
        // A seventh letter is ignored at the six-letter limit.
        phone.press(Phone.SELECT);
        assertEquals("Fe aaa", phone.get("GameData", "driverName"));
        phone.press(Phone.UP);
        phone.press(Phone.RIGHT, 3);
        phone.press(Phone.SELECT);
        assertEquals("Fe aa", phone.get("GameData", "driverName"));
        phone.press(Phone.RIGHT, 2);
        // Done with a non-empty name returns to Options, state 28.
        phone.press(Phone.SELECT);
        phone.waitFor(28, 1000);
    }
}
