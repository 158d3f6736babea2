/*
 * Holds one language's strings, read from a UTF-8 table into an array indexed by id, and draws
 * them or any other string in one of two fonts, falling back to a fixed colour. Every draw passes
 * through draw, which sets the current font and colour and records the width just drawn. setStyle
 * chooses the font that those draws and the measure methods use. It also lays out and paints a 6 x
 * 5 on-screen keyboard; callers move its public cursor fields freely and selectedKey wraps them
 * back into the grid. loadText must succeed before any id-based call, and buildKeyboard must run
 * before drawKeyboard.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer
{
    /**
     * The style indexes fonts, so only 0 (the small plain body face) and 1 (bold medium) are
     * valid. The choice holds until the next call and applies to every draw and measure after it.
     */
    public void setStyle(int style)
    {
        font = fonts[style];
    }

    public int getLineHeight()
    {
        return font.getHeight();
    }

    // Reads one string per line, line 1 holding id 1. A missing table leaves the one loaded before.
    public void loadText(String name)
    {
        try
        {
            String s = new String(RacerGame.readBytes(name), "UTF-8");
            Vector lines = new Vector();
            // Entry 0 is an empty placeholder, so the first line of the table gets id 1.
            lines.addElement("");
            int start = 0;
            while(start < s.length())
            {
                int end = s.indexOf('\n', start);
                if(end < 0)
                    end = s.length();
                String line = s.substring(start, end);
                // Strips the carriage return of CRLF line ends, so both kinds of file give the
                // same strings.
                if(line.endsWith("\r"))
                    line = line.substring(0, line.length() - 1);
                lines.addElement(line);
                start = end + 1;
            }
            // texts is replaced only after the whole table has been split, so a read failure
            // partway through keeps the old array.
            texts = new String[lines.size()];
            lines.copyInto(texts);
        }
        catch(Exception e)
        {
        }
    }

    public String getText(int id)
    {
        return texts[id];
    }

    public char[] loadChars(int id)
    {
        return texts[id].toCharArray();
    }

    public void drawText(Graphics g, int id, int x, int y, int color, int anchor)
    {
        drawString(g, texts[id], x, y, color, anchor);
    }

    // Colour 0 is the font's own colour, which stands out on the black, red and dark screens
    // RacerGame draws it on; any other colour is drawn as given.
    public void drawString(Graphics g, String s, int x, int y, int color, int anchor)
    {
        draw(g, s, x, y, color != 0 ? color : fontColor, anchor);
    }

    /**
     * Every drawing path ends here. width keeps the pixel width of the last string drawn, in the
     * font in force at that time, for getWidth.
     */
    private void draw(Graphics g, String s, int x, int y, int rgb, int anchor)
    {
        g.setFont(font);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
        width = font.stringWidth(s);
    }

    public void drawChars(Graphics g, char[] chars, int x, int y, int color, int anchor)
    {
        drawString(g, new String(chars), x, y, color, anchor);
    }

    public void drawScrollingText(Graphics g, String s, int x, int y, int color, int anchor)
    {
        drawString(g, s, x, y, color, anchor);
    }

    /**
     * Draws characters start to start + length - 1 of text id. The range must lie inside the
     * string, or substring throws.
     */
    public void drawHelpLine(Graphics g, int id, int start, int length, int x, int y, int color, int anchor)
    {
        drawString(g, texts[id].substring(start, start + length), x, y, color, anchor);
    }

    public int measure(char[] chars, int offset, int length)
    {
        return font.charsWidth(chars, offset, length);
    }

    public int measureString(String s)
    {
        return font.stringWidth(s);
    }

    public int textWidth(int id)
    {
        return font.stringWidth(texts[id]);
    }

    /**
     * Stays 0 until something has been drawn.
     */
    public int getWidth()
    {
        return width;
    }

    // Builds the name keyboard once: A to Z, then space, delete, case toggle and done, with the
    // cell size taken from the body face.
    public void buildKeyboard()
    {
        if(keys != null)
            return;
        keys = new String[30];
        for(int k = 0; k < 26; k++)
            keys[k] = String.valueOf((char)('A' + k));
        keys[26] = "_";
        keys[27] = "<";
        keys[28] = "Aa";
        keys[29] = "OK";
        Font f = fonts[0];
        int w = 0;
        for(int k = 0; k < 30; k++)
            w = Math.max(w, f.stringWidth(keys[k]));
        // The cap of 176 / 6 = 29 pixels keeps six columns within a 176-pixel width. A widest
        // label of 24 pixels would ask for 34 and get 29.
        cellWidth = Math.min(w + 10, 176 / 6);
        cellHeight = f.getHeight() + 4;
    }

    public void drawKeyboard(Graphics g, int y)
    {
        // Selects the body face that buildKeyboard measured the cells with; that style stays set
        // after return.
        setStyle(0);
        int selected = selectedKey();
        // Centres the grid: with 29-pixel cells, (176 - 174) >> 1 = 1.
        int left = (176 - cellWidth * 6) >> 1;
        for(int k = 0; k < 30; k++)
        {
            int x = left + (k % 6) * cellWidth;
            int ky = y + (k / 6) * cellHeight;
            // The selected cell is filled in fontColor with a black label, and the others are
            // black with white labels. Anchor 17 is Graphics.HCENTER | Graphics.TOP, which centres
            // each label over its cell.
            g.setColor(k != selected ? 0 : fontColor);
            g.fillRect(x + 1, ky + 1, cellWidth - 2, cellHeight - 2);
            draw(g, label(k), x + (cellWidth >> 1), ky + 2, k != selected ? 0xffffff : 0, 17);
        }
    }

    // Wraps the cursor round the 6 x 5 grid.
    public int selectedKey()
    {
        // Adding 5 before the second remainder undoes Java's negative remainder: row -1 becomes
        // (-1 + 5) % 5 = 4, and column 6 becomes 0. The wrapped values are written back to the
        // fields.
        cursorRow = (cursorRow % 5 + 5) % 5;
        cursorCol = (cursorCol % 6 + 6) % 6;
        return cursorRow * 6 + cursorCol;
    }

    public char currentChar()
    {
        // For keys 26 to 29 this is the first character of the label: '_', '<', 'A' or 'O'.
        return label(selectedKey()).charAt(0);
    }

    private String label(int k)
    {
        // Only the 26 letters follow the case flag; the four control labels never change.
        if(k < 26 && !upperCase)
            return keys[k].toLowerCase();
        return keys[k];
    }

    public int cursorRow;
    public int cursorCol;
    public boolean upperCase = true;
    private static final int fontColor = 0xffd800;
    private Font fonts[] = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
    };
    /**
     * Declared after fonts, so fonts is already filled when this initialiser runs.
     */
    private Font font = fonts[0];
    /**
     * Null until a loadText succeeds; any id lookup before that throws.
     */
    private String texts[];
    private int width;
    /**
     * Stays null until buildKeyboard runs, and its null check drives that method's early return.
     */
    private String keys[];
    private int cellWidth;
    private int cellHeight;
}
