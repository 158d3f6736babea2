/*
 * Runs a racing game on a 176 by 204 pixel screen as one state machine held in static fields:
 * update() reads InputManager keys and calls the update method for the current `state`, and
 * paint() switches on the same value to a matching draw method. Screen changes go through the goTo
 * methods and startRace, which set `state`, install in menuItems the text ids that the list
 * drawers and updaters index with their cursors, and load or free images. Timing comes from
 * clockStart and paintTime, which paint turns into secondsElapsed for the logo, splash and start
 * lights, while GameData advances the race and SceneView draws it. The last part reads packed
 * resources: loadResources builds an index from a header file, and readBytes, readShorts and
 * loadImage pull entries that may span several numbered part files, so images load only after that
 * index exists.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so the constructor, paint, update, onPause and onResume act on the same
 * state as the static helpers, and a second instance would share all of it.
 */
public class RacerGame
{
    public RacerGame()
    {
        initLayout();
    }

    public void initLayout()
    {
        // Stored settings are read before anything else, so onStart's mute setting and the screens
        // that show soundOn, speedUnits and records start from the saved values.
        GameData.load();
        // drawLogo skips a null image, so a failed load leaves states 1 and 2 blank instead of
        // failing; updateLogo drops this image once the logo has been shown.
        logoImage = loadImage("vodafone-logo.png");
        // Style 0 is set first because the line height read below depends on the active style;
        // every value derived here uses the style-0 height.
        textRenderer.setStyle(0);
        // Layout is derived from the font's line height. For example, a height of 10 gives
        // softKeyTop 194, textY 182, progressBarHeight 16, progressBarY 187 and footerY 175 on
        // the 204 px screen.
        softKeyHeight = textRenderer.getLineHeight();
        softKeyTop = 204 - softKeyHeight;
        textY = softKeyTop - textRenderer.getLineHeight() - 2;
        progressBarHeight = textRenderer.getLineHeight() + 6;
        progressBarY = 204 - progressBarHeight - 1;
        footerY = progressBarY - textRenderer.getLineHeight() - 2;
    }

    public void paint(Graphics g)
    {
        // onPause clears running and onResume sets it, so nothing is drawn and no clock value
        // changes while the application is paused.
        if(!running)
            return;
        // State 1 keeps clockStart current and states 2–4 and 12 keep paintTime current, so
        // secondsElapsed counts seconds spent in those states. Other states keep both frozen until
        // an update resets them.
        secondsElapsed = (int)(paintTime - clockStart) / 1000;
        // This is computed before the switch below refreshes paintTime, so it is minus the time
        // since the previous refresh; if that was 40 ms ago, paintOffset is -40. updateRace and
        // updateRaceResults pass InputManager.frameTime minus this value to GameData.advance.
        paintOffset = (int)(paintTime - System.currentTimeMillis());
        // Bit 9 of the millisecond clock flips every 512 ms, so blinkOn is true for 512 ms and
        // false for the next 512; every blinking text and marker reads it.
        blinkOn = (System.currentTimeMillis() & 0x200L) == 0L;
        // States 6 and 7 have no case, so a frame in either draws nothing; update handles them and
        // leaves them at once.
        switch(state)
        {
        case 1:
            clockStart = System.currentTimeMillis();
            drawLogo(g);
            break;

        case 2:
            paintTime = System.currentTimeMillis();
            drawLogo(g);
            break;

        case 3:
            paintTime = System.currentTimeMillis();
            drawLanguageList(g);
            break;

        case 4:
            paintTime = System.currentTimeMillis();
            drawSplashScreen(g);
            break;

        case 5:
            drawPrompt(g);
            break;

        case 11:
            drawLoading(g);
            break;

        case 12:
            drawRace(g);
            break;

        case 13:
            drawPauseMenu(g);
            break;

        case 14:
            drawRaceResults(g);
            break;

        case 21:
            drawMainMenu(g);
            break;

        case 22:
            drawNameEntry(g);
            break;

        case 23:
            drawTrackSelect(g);
            break;

        case 24:
            drawTrackInfo(g);
            break;

        case 25:
            drawTrackResult(g);
            break;

        case 26:
            drawHelpText(g);
            break;

        case 27:
            drawCarSetup(g);
            break;

        case 28:
            drawOptions(g);
            break;

        case 29:
            drawRecords(g);
            break;

        case 30:
            drawResetConfirm(g);
            break;

        case 31:
            drawAbout(g);
            break;
        }
        // The overlay is toggled in updateRace and averages the frame time over five frames; for
        // example, five frames in 250 ms give frameTimeMs 50 and fps 20.
        if(debugOverlay)
        {
            g.setClip(0, 0, 176, 204);
            frameCounter++;
            if(frameCounter == 5)
            {
                frameEndTime = System.currentTimeMillis();
                frameTimeMs = (int)((frameEndTime - frameStartTime) / 5L);
                fps = 1000 / frameTimeMs;
                frameCounter = 0;
                frameStartTime = System.currentTimeMillis();
            }
            g.setColor(0);
            g.fillRect(0, 0, 100, g.getFont().getHeight());
            g.setColor(0xffffff);
            // Collecting garbage first keeps objects that are already unreachable out of the
            // free-memory figure.
            System.gc();
            g.drawString((new StringBuffer()).append("f").append(fps).append(" ").append(Runtime.getRuntime().freeMemory()).toString(), 0, 0, 20);
            debugTimer--;
            if(debugTimer < -256)
                debugTimer = 120;
        }
    }

    /**
     * The title and the right soft-key label are text ids 6 and 11 plus the cursor, so both change
     * with the highlighted row; cursor 2 uses ids 8 and 13.
     */
    private static void drawLanguageList(Graphics g)
    {
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        textRenderer.setStyle(0);
        textRenderer.drawText(g, 6 + menuCursor, 5, 0, 0, 20);
        drawMenuList(g, menuCursor, -1);
        drawSoftKeys(g, -1, 11 + menuCursor);
    }

    /**
     * Draws the soft-key labels along the bottom at softKeyTop; passing -1 for either id leaves
     * that side empty. Each side gets a yellow line with a slanted end, and the label is centred
     * under it (anchor 17 is TOP|HCENTER), at x 29 on the left and 146 on the right.
     */
    private static void drawSoftKeys(Graphics g, int leftId, int rightId)
    {
        textRenderer.setStyle(0);
        g.setColor(0xffff00);
        g.setClip(0, 0, 176, 204);
        if(leftId != -1)
        {
            g.drawLine(0, softKeyTop, 58, softKeyTop);
            // softKeyHeight >> 1 makes the slant half as wide as it is tall; with height 10 and
            // softKeyTop 194 it runs from (58, 194) to (63, 204).
            g.drawLine(58, softKeyTop, 58 + (softKeyHeight >> 1), softKeyTop + softKeyHeight);
            textRenderer.drawText(g, leftId, 29, softKeyTop + 2, 0, 17);
        }
        if(rightId != -1)
        {
            g.setColor(0xffff00);
            g.drawLine(175, softKeyTop, 117, softKeyTop);
            g.drawLine(117, softKeyTop, 117 - (softKeyHeight >> 1), softKeyTop + softKeyHeight);
            textRenderer.drawText(g, rightId, 146, softKeyTop + 2, 0, 17);
        }
    }

    private static void drawLogo(Graphics g)
    {
        g.setClip(0, 0, 176, 204);
        if(logoImage != null)
            g.drawImage(logoImage, 0, 0, 20);
    }

    /**
     * Splash page shown after a language is picked. The prompt, id 48, blinks only once more than
     * 2 seconds have passed and loadImages has set gfxLoaded, which matches when
     * updateSplashScreen starts accepting a key.
     */
    private static void drawSplashScreen(Graphics g)
    {
        g.drawImage(menuBackground, 0, 0, 20);
        g.drawImage(menuOverlay, 88, 15, 17);
        textRenderer.setStyle(0);
        if(secondsElapsed > 2 && blinkOn && gfxLoaded)
            textRenderer.drawText(g, 48, 88, 204 - textRenderer.getLineHeight(), 0, 17);
        // Five lines, ids 104 to 108, start at a y that centres four line heights; with a line
        // height of 10, y starts at 82 and the fifth line sits at 122.
        int y = (204 - textRenderer.getLineHeight() * 4) >> 1;
        for(int i = 0; i < 5; i++)
        {
            textRenderer.drawText(g, 104 + i, 88, y, 0, 17);
            y += textRenderer.getLineHeight();
        }
    }

    /**
     * Common page frame: background, bold title at the top left, flag at the top right (anchor 24
     * is TOP|RIGHT), an optional subtitle one line lower and, last, the scrolling popup, so the
     * popup covers whatever lies under it. Pass -1 as subtitle for none.
     */
    private static void drawMenuPage(Graphics g, byte title, byte subtitle)
    {
        if(menuBackground != null)
            g.drawImage(menuBackground, 0, 0, 20);
        textRenderer.setStyle(1);
        textRenderer.drawText(g, title, 5, 0, 0, 20);
        if(flagImage != null)
            g.drawImage(flagImage, 172, 0, 24);
        if(subtitle != -1)
        {
            int y = textRenderer.getLineHeight();
            textRenderer.setStyle(0);
            // Ids 109 to 126 are the range goToTrackSelect builds track entries from (109 plus
            // trackNameIds), so they get the position prefix; with trackIndex 4 the line reads "5.
            // " followed by the text.
            if(subtitle >= 109 && subtitle <= 126)
            {
                String text = (new StringBuffer()).append(trackIndex + 1).append(". ").append(textRenderer.getText(subtitle)).toString();
                textRenderer.drawString(g, text, 5, y, 0xffffff, 20);
            }
            else
            {
                textRenderer.drawText(g, subtitle, 5, y, 0xffffff, 20);
            }
        }
        if(popupText != null)
            drawPopup(g);
    }

    /**
     * Draws the marquee box under the title and scrolls popupText through it right to left.
     * popupScroll grows by 2 each frame, or 4 while the right key is held, and is reset to 0 when
     * a screen sets new popup text. Both popup images are used without null checks, so loadImages
     * must have loaded them first.
     */
    private static void drawPopup(Graphics g)
    {
        int step = 2;
        if(InputManager.isHeld(InputManager.rightKey))
            step <<= 1;
        popupScroll += step;
        textRenderer.setStyle(1);
        int boxWidth = 44;
        int y = (textRenderer.getLineHeight() << 1) + 5;
        textRenderer.setStyle(0);
        // w is the clip width for the text: the white box plus the right cap, less the left cap.
        int w = boxWidth + popupRightImage.getWidth() - popupLeftImage.getWidth();
        // Centres a style-0 text line vertically within the cap image height.
        int ty = y + ((popupLeftImage.getHeight() - textRenderer.getLineHeight()) >> 1);
        g.drawImage(popupLeftImage, 2, y, 20);
        g.setColor(0);
        g.fillRect(2 + popupLeftImage.getWidth(), y, boxWidth, popupLeftImage.getHeight());
        g.setColor(0xffffff);
        g.fillRect(2 + popupLeftImage.getWidth(), y + 2, boxWidth, popupLeftImage.getHeight() - 4);
        g.drawImage(popupRightImage, 2 + popupLeftImage.getWidth() + boxWidth, y, 20);
        g.setClip(2 + popupLeftImage.getWidth(), y, w, popupLeftImage.getHeight());
        // The x starts at the right edge of the clip and moves left by popupScroll, repeating
        // every text width plus w pixels so the text fully leaves before it comes back; with w 50
        // and a 150 px text, scroll 0 and scroll 200 give the same position.
        textRenderer.drawScrollingText(g, popupText, (2 + popupLeftImage.getWidth() + w) - popupScroll % (textRenderer.measureString(popupText) + w), ty, 0xff0000, 20);
        // The clip is reset because later drawing on the same page expects the full screen.
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Draws a five-row window over menuItems with the selected item on the middle row, wrapping
     * around the list; a titleId other than -1 adds a description line through drawItemTitle.
     * State 3, the language list, centres rows, colours unselected rows white and shows no arrows.
     */
    private static void drawMenuList(Graphics g, int selected, int titleId)
    {
        int y = 40;
        // Starts two items before the selection; with eight items and selected 0, the rows show
        // items 6, 7, 0, 1 and 2. Lists shorter than five items repeat entries because idx wraps.
        int idx = selected - 2;
        if(idx < 0)
            idx += menuItems.length;
        int sel = 2;
        int x = 20;
        if(upArrow != null && state != 3)
        {
            g.setClip(0, 0, 176, 204);
            g.drawImage(upArrow, x, y, 20);
            y += upArrow.getHeight() + 2;
        }
        textRenderer.setStyle(0);
        for(int row = 0; row < 5; row++)
        {
            int rx;
            int color;
            if(row != sel)
            {
                textRenderer.setStyle(0);
                rx = x;
                color = 0;
            } else
            {
                textRenderer.setStyle(1);
                // The selected row is bold and moved left to x 10 so it stands out from the rows
                // at x 20.
                rx = x >> 1;
                color = 0;
            }
            if(state != 3)
            {
                textRenderer.drawText(g, menuItems[idx], rx, y, color, 20);
            } else
            {
                if(row != sel)
                    color = 0xffffff;
                textRenderer.drawText(g, menuItems[idx], 88, y, color, 17);
            }
            // In the main menu, items 2 and 81 get a blinking marker after their text while a
            // newly unlocked track has not yet been raced; anchor 6 is VCENTER|LEFT, at half the
            // line height.
            if(state == 21 && GameData.newTrackUnlocked && blinkOn && (menuItems[idx] == 2 || menuItems[idx] == 81))
                g.drawImage(markerImage, rx + textRenderer.textWidth(menuItems[idx]) + 4, y + (textRenderer.getLineHeight() >> 1), 6);
            idx++;
            y += textRenderer.getLineHeight();
            idx %= menuItems.length;
        }
        if(downArrow != null && state != 3)
        {
            g.setClip(0, 0, 176, 204);
            y += 2;
            g.drawImage(downArrow, x, y, 20);
        }
        if(titleId > -1)
            drawItemTitle(g, titleId);
    }

    /**
     * Draws the description line centred at textY and, when both arrow images exist, an arrow on
     * each side of it. Ids 109 to 126 get the same position prefix as in drawMenuPage.
     */
    private static void drawItemTitle(Graphics g, int titleId)
    {
        textRenderer.setStyle(0);
        if(titleId >= 109 && titleId <= 126)
        {
            String text = (new StringBuffer()).append(trackIndex + 1).append(". ").append(textRenderer.getText(titleId)).toString();
            textRenderer.drawString(g, text, 88, textY, 0xffffff, 17);
        } else
        {
            textRenderer.drawText(g, titleId, 88, textY, 0xffffff, 17);
        }
        if(leftArrow != null && rightArrow != null)
        {
            // getWidth gives the width of the text just drawn, so ax centres that width plus 12
            // px; a 100 px text gives ax 32, with the left arrow ending at x 32 and the right
            // arrow starting at 144.
            int ax = (176 - textRenderer.getWidth() - 12) >> 1;
            g.setClip(0, 0, 176, 204);
            g.drawImage(leftArrow, ax, textY + 3, 24);
            g.drawImage(rightArrow, 176 - ax, textY + 3, 20);
        }
    }

    /**
     * Main menu page: the five-row list plus, at textY, the sound state as text 101 or 102 from
     * soundOn, which the sound key in update toggles from any screen.
     */
    private static void drawMainMenu(Graphics g)
    {
        drawMenuPage(g, (byte)1, (byte)-1);
        drawMenuList(g, menuCursor, -1);
        int titleId = 101 + GameData.soundOn;
        textRenderer.setStyle(0);
        textRenderer.drawText(g, titleId, 88, textY, 0, 17);
        drawSoftKeys(g, -1, 41);
    }

    /**
     * Options page. The description line follows the highlighted item's current setting: speed
     * units give 18 or 19, view style 30 to 32, and vibration and sound share 36 and 37; other
     * items show none.
     */
    private static void drawOptions(Graphics g)
    {
        drawMenuPage(g, (byte)4, (byte)-1);
        byte sub = -1;
        switch(menuItems[subMenuCursor])
        {
        case 10:
            sub = (byte)(18 + GameData.speedUnits);
            break;

        case 22:
            sub = (byte)(30 + GameData.viewStyle);
            break;

        case 24:
            sub = (byte)(36 + GameData.vibration);
            break;

        case 25:
            sub = (byte)(36 + GameData.soundOn);
            break;
        }
        drawMenuList(g, subMenuCursor, sub);
        drawSoftKeys(g, 28, 41);
    }

    /**
     * Name entry page: the name typed so far at y 40 and TextRenderer's keyboard from y 70, whose
     * cursor updateNameEntry moves.
     */
    private static void drawNameEntry(Graphics g)
    {
        drawMenuPage(g, (byte)8, (byte)-1);
        textRenderer.drawString(g, GameData.driverName, 88, 40, 0, 17);
        textRenderer.drawKeyboard(g, 70);
    }

    /**
     * Each race frame refreshes paintTime, so secondsElapsed in the next paint counts the time
     * since clockStart was last set; the start lights read that count.
     */
    private static void drawRace(Graphics g)
    {
        paintTime = System.currentTimeMillis();
        sceneView.draw(g);
        // The start lights are drawn until drawStartLights has slid them a full image height up.
        if(lightsScroll < lightsImage.getHeight())
            drawStartLights(g);
        drawHud(g);
    }

    /**
     * Loading screen for the scene parts that updateLoading loads one per update.
     */
    private static void drawLoading(Graphics g)
    {
        // While no part is loaded yet, the page with the track name and details is drawn.
        if(loadedCount == 0)
        {
            System.out.println("Setup for loading");
            drawLoadingStart(g);
        }
        // Set by onPause during loading; the whole screen is repainted with a red fill and the
        // title because the load restarts from part 0.
        if(loadScreenDirty)
        {
            g.setClip(0, 0, 176, 204);
            g.setColor(0xff0000);
            g.fillRect(0, 0, 176, 204);
            // The title follows the mode: 2 for mode 0, 3 for mode 1 and 81 for mode 2, the same
            // ids as the main-menu items that set those modes.
            int title = 2;
            switch(mode)
            {
            case 1:
                title = 3;
                break;

            case 2:
                title = 81;
                break;
            }
            textRenderer.setStyle(1);
            textRenderer.drawText(g, title, 5, 0, 0, 20);
            if(flagImage != null)
                g.drawImage(flagImage, 172, 0, 24);
            loadScreenDirty = false;
        }
        g.setClip(0, 0, 176, 204);
        g.setColor(0xff0000);
        // A red frame 166 px wide with a black inner box, then a red fill whose width grows with
        // loadedCount.
        g.fillRect(5, progressBarY, 166, progressBarHeight);
        g.setColor(0);
        g.fillRect(6, progressBarY + 1, 164, progressBarHeight - 2);
        if(loadedCount < loadTotal)
        {
            g.setColor(0xff0000);
            // loadStep is 20736 / 71 = 292 as set by startRace, so the fill is 292 * loadedCount /
            // 128 px wide; 35 parts give 79 px and all 71 give 161 px, inside the 164 px inner
            // box.
            g.fillRect(7, progressBarY + 2, (loadStep * loadedCount) >> 7, progressBarHeight - 4);
            textRenderer.setStyle(0);
            textRenderer.drawText(g, 64, 88, progressBarY + 3, 0, 17);
        } else
        {
            // All parts are loaded: the bar is full and a prompt blinks, matching updateLoading,
            // which now waits for any key to start the race.
            g.setColor(0xff0000);
            g.fillRect(7, progressBarY + 2, (loadStep * loadedCount) >> 7, progressBarHeight - 4);
            if(blinkOn)
            {
                textRenderer.setStyle(0);
                textRenderer.drawText(g, 48, 88, progressBarY + 4, 0, 17);
            }
        }
    }

    /**
     * Popup text is cleared so no marquee runs during loading. The full page with track name and
     * details is drawn once; when pageDrawn is already set, only the area from footerY down is
     * repainted, so the earlier page stays under the progress bar. startRace clears pageDrawn for
     * each new race.
     */
    private static void drawLoadingStart(Graphics g)
    {
        int title = 2;
        switch(mode)
        {
        case 1:
            title = 3;
            break;

        case 2:
            title = 81;
            break;
        }
        popupText = null;
        if(pageDrawn)
        {
            g.setClip(0, footerY, 176, 204 - footerY);
            drawMenuPage(g, (byte)title, (byte)-1);
        } else
        {
            drawMenuPage(g, (byte)title, (byte)(109 + GameData.trackNameIds[trackIndex]));
            drawTrackDetails(g);
            pageDrawn = true;
        }
    }

    /**
     * Pause page: the frozen race scene is hatched with black lines to dim it, then come the bold
     * title, id 47, an underline and the five-row list with the same setting descriptions as the
     * options page.
     */
    private static void drawPauseMenu(Graphics g)
    {
        sceneView.draw(g);
        g.setColor(0);
        g.setClip(0, 0, 176, 204);
        // Every second column gets a 45 degree line from the top edge and every second row one
        // from the left edge, covering the scene in a diagonal hatch.
        for(int i = 0; i < 204; i += 2)
        {
            g.drawLine(i, 0, i + 204, 204);
            g.drawLine(0, i, 176, i + 176);
        }

        int y = 10;
        textRenderer.setStyle(1);
        textRenderer.drawText(g, 47, 88, y, 0, 17);
        // getWidth is the title's drawn width, so the underline spans exactly under it; the black
        // line is drawn first and the white one a pixel above.
        int x = (176 - textRenderer.getWidth()) >> 1;
        int lineY = y + textRenderer.getLineHeight();
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.drawLine(x, lineY, 176 - x, lineY);
        lineY--;
        g.setColor(0xffffff);
        g.drawLine(x, lineY, 176 - x, lineY);
        byte sub = -1;
        switch(menuItems[pauseCursor])
        {
        case 10:
            sub = (byte)(18 + GameData.speedUnits);
            break;

        case 24:
            sub = (byte)(36 + GameData.vibration);
            break;

        case 25:
            sub = (byte)(36 + GameData.soundOn);
            break;
        }
        drawMenuList(g, pauseCursor, sub);
        drawSoftKeys(g, -1, 41);
    }

    /**
     * Track selection: the mode's title, subtitle 15, the highlighted track's records and preview,
     * and its name as the description line; updateTrackSelect moves trackIndex with the left and
     * right keys.
     */
    private static void drawTrackSelect(Graphics g)
    {
        int title = 2;
        switch(mode)
        {
        case 1:
            title = 3;
            break;

        case 2:
            title = 81;
            break;
        }
        drawMenuPage(g, (byte)title, (byte)15);
        drawTrackDetails(g);
        drawItemTitle(g, menuItems[trackIndex]);
        drawSoftKeys(g, 28, 41);
    }

    /**
     * Car setup: each of the two items, 82 and 86 from goToCarSetup, is followed by its current
     * value, steering as 83 plus steeringSetting and wing as 87 plus wingSetting, both 0 to 2. A
     * right arrow marks the highlighted item, and its value repeats on the description line.
     */
    private static void drawCarSetup(Graphics g)
    {
        int title = 2;
        switch(mode)
        {
        case 1:
            title = 3;
            break;

        case 2:
            title = 81;
            break;
        }
        drawMenuPage(g, (byte)title, (byte)90);
        int y = 45;
        if(thePitImage != null)
            g.drawImage(thePitImage, 88, y, 17);
        y += 5;
        for(int i = 0; i < menuItems.length; i++)
        {
            textRenderer.drawText(g, menuItems[i], 20, y, 0xffffff, 20);
            if(subMenuCursor == i && leftArrow != null && rightArrow != null)
                g.drawImage(rightArrow, 19, y + 3, 24);
            y += textRenderer.getLineHeight() + rowGap;
            switch(i)
            {
            case 0:
                textRenderer.drawText(g, 83 + GameData.steeringSetting, 20, y, 0, 20);
                y += textRenderer.getLineHeight() + rowGap;
                break;

            case 1:
                textRenderer.drawText(g, 87 + GameData.wingSetting, 20, y, 0, 20);
                y += textRenderer.getLineHeight() + rowGap;
                break;
            }
        }

        byte sub = -1;
        switch(subMenuCursor)
        {
        case 0:
            sub = (byte)(83 + GameData.steeringSetting);
            break;

        case 1:
            sub = (byte)(87 + GameData.wingSetting);
            break;
        }
        if(sub != -1)
            drawItemTitle(g, sub);
        drawSoftKeys(g, 28, 9);
    }

    /**
     * Result page after a race: the result image, then three rows ending just above footerY with a
     * label, resultTime and resultName, both set by goToTrackResult.
     */
    private static void drawTrackResult(Graphics g)
    {
        int title = 2;
        int textId = 12;
        switch(mode)
        {
        case 1:
            title = 3;
            break;

        case 2:
            title = 81;
            textId = 16;
            break;
        }
        drawMenuPage(g, (byte)title, (byte)12);
        g.setClip(0, 0, 176, 204);
        if(resultImage != null)
            g.drawImage(resultImage, 0, footerY - 2, 36);
        textRenderer.setStyle(0);
        // Three rows of line height plus rowGap fit above footerY; with line height 10 and rowGap
        // 2 the first row starts 36 px above it.
        int y = footerY - (textRenderer.getLineHeight() + rowGap) * 3;
        textRenderer.drawText(g, textId, 88, y, 0xffffff, 20);
        y += textRenderer.getLineHeight() + rowGap;
        setTimeDisplay(resultTime);
        textRenderer.drawChars(g, timeText, 100, y, 0, 20);
        y += textRenderer.getLineHeight() + rowGap;
        textRenderer.drawString(g, resultName, 100, y, 0, 20);
        // Mode 0 outside the top three shows soft-key labels instead of the blinking prompt, as
        // updateTrackResult then waits for fire or back instead of any key.
        if(mode == 0 && GameData.racePlace > 3)
            drawSoftKeys(g, 63, 62);
        else
        if(blinkOn)
        {
            textRenderer.setStyle(0);
            textRenderer.drawText(g, 48, 88, progressBarY + 4, 0, 17);
        }
    }

    /**
     * Track info page before car setup: the result image at the bottom left, the track preview
     * centred on x 132 with the marker at the preview's point, and the track name under the title.
     */
    private static void drawTrackInfo(Graphics g)
    {
        int title = 2;
        switch(mode)
        {
        case 1:
            title = 3;
            break;

        case 2:
            title = 81;
            break;
        }
        drawMenuPage(g, (byte)title, (byte)-1);
        g.setClip(0, 0, 176, 204);
        if(resultImage != null)
            g.drawImage(resultImage, 0, footerY, 36);
        int x = 132;
        g.setClip(0, 0, 176, 204);
        // Reloads the preview when another track is selected or when updateLoading has freed
        // previewRgb; previewTrack remembers which track the loaded data belongs to.
        if(previewTrack != trackIndex || GameData.previewRgb == null)
        {
            GameData.loadPreview(trackIndex);
            GameData.setPreviewLoaded(false);
            previewTrack = trackIndex;
        }
        int y = (102 - (GameData.previewHeight >> 1)) + upArrow.getHeight();
        g.drawRGB(GameData.previewRgb, 0, GameData.previewWidth, x - (GameData.previewWidth >> 1), y, GameData.previewWidth, GameData.previewHeight, true);
        // previewX and previewY give a point inside the preview; the marker is shifted 5 px left
        // and 8 px up from it, with anchor 17, TOP|HCENTER.
        g.drawImage(markerImage, (GameData.previewX + x - (GameData.previewWidth >> 1)) - 5, (GameData.previewY + y) - 8, 17);
        textRenderer.setStyle(1);
        int ty = textRenderer.getLineHeight();
        textRenderer.setStyle(0);
        String text = (new StringBuffer()).append(trackIndex + 1).append(". ").append(textRenderer.getText(menuItems[trackIndex])).toString();
        textRenderer.drawString(g, text, 5, ty, 0xffffff, 20);
        drawSoftKeys(g, 28, 27);
    }

    /**
     * Draws the record rows and the preview for trackIndex. bestTimes and bestNames hold two
     * tables of 48 entries, three per track for 16 tracks: table 0 at trackIndex * 3 receives lap
     * records from drawHud, table 1 at 48 + trackIndex * 3 race records from finishRace. Only the
     * first entry of a table is shown here.
     */
    private static void drawTrackDetails(Graphics g)
    {
        textRenderer.setStyle(0);
        // The rows start six rows of line height plus rowGap, plus 2 px, above footerY.
        int labelY = footerY - ((textRenderer.getLineHeight() + rowGap) * 6 + 2);
        int labelX = 88;
        int textX = labelX + 4;
        // Mode 2 shows only table 0 under label 16; other modes show both tables under labels 16
        // and 17. For track 5 that reads indexes 15 and 63.
        if(mode == 2)
        {
            textRenderer.drawText(g, 16, labelX, labelY, 0, 20);
            labelY += textRenderer.getLineHeight() + rowGap;
            setTimeDisplay(GameData.bestTimes[trackIndex * 3]);
            textRenderer.drawChars(g, timeText, textX, labelY, 0xffffff, 20);
            labelY += textRenderer.getLineHeight() + rowGap;
            textRenderer.drawString(g, GameData.bestNames[trackIndex * 3], textX, labelY, 0xffffff, 20);
        } else
        {
            for(int k = 0; k < 2; k++)
            {
                textRenderer.drawText(g, 16 + k, labelX, labelY, 0, 20);
                labelY += textRenderer.getLineHeight() + rowGap;
                setTimeDisplay(GameData.bestTimes[k * 3 * 16 + trackIndex * 3]);
                textRenderer.drawChars(g, timeText, textX, labelY, 0xffffff, 20);
                labelY += textRenderer.getLineHeight() + rowGap;
                textRenderer.drawString(g, GameData.bestNames[k * 3 * 16 + trackIndex * 3], textX, labelY, 0xffffff, 20);
                labelY += textRenderer.getLineHeight();
            }

        }
        int px = 44;
        g.setClip(0, 0, 176, 204);
        if(previewTrack != trackIndex || GameData.previewRgb == null)
        {
            GameData.loadPreview(trackIndex);
            GameData.setPreviewLoaded(false);
            previewTrack = trackIndex;
        }
        // The preview is centred on x 44 and on y 102, half of the 204 px height.
        int py = 102 - (GameData.previewHeight >> 1);
        if(GameData.previewRgb == null)
            System.out.println("Damn");
        g.drawRGB(GameData.previewRgb, 0, GameData.previewWidth, px - (GameData.previewWidth >> 1), py, GameData.previewWidth, GameData.previewHeight, true);
        g.drawImage(markerImage, (GameData.previewX + px - (GameData.previewWidth >> 1)) - 5, (GameData.previewY + py) - 8, 17);
        // Text 91 blinks above the centre of the preview (anchor 33 is BOTTOM|HCENTER) on the most
        // recently unlocked track until it is raced.
        if(GameData.newTrackUnlocked && blinkOn && trackIndex + 1 == GameData.tracksUnlocked)
            textRenderer.drawText(g, 91, px, 102, 0xffffff, 33);
        // The lock is shown on tracks at or past tracksUnlocked, the same ones updateTrackSelect
        // refuses to start, and neither applies when the name equals the default name.
        if(!GameData.driverName.equals(GameData.defaultName) && trackIndex >= GameData.tracksUnlocked)
            g.drawImage(lockIcon, px, 102, 3);
    }

    /**
     * Results overlay on the race scene, rebuilt each frame by computeRanks. Rows run until the
     * first time of 0 or maxRows, six or two in vs mode; the player's row is marked by -1 and its
     * name blinks in white.
     */
    private static void drawRaceResults(Graphics g)
    {
        sceneView.draw(g);
        computeRanks();
        int y = 10;
        textRenderer.setStyle(1);
        int title = 40;
        if(GameData.vsMode)
            title = 46;
        textRenderer.drawText(g, title, 88, y, 0, 17);
        int rowY = y + textRenderer.getLineHeight();
        textRenderer.setStyle(0);
        int rowCenter = rowY + (textRenderer.getLineHeight() >> 1);
        int i = 0;
        int maxRows = 6;
        if(GameData.vsMode)
            maxRows = 2;
        // computeRanks clears every time first, so a shorter table stops here at its first empty
        // row.
        for(; i < maxRows && rankTable[i][1] > 0; i++)
        {
            if(!GameData.vsMode)
                textRenderer.drawString(g, (new StringBuffer()).append(i + 1).append(".").toString(), 12, rowCenter, 0, 24);
            if(rankTable[i][0] == -1)
            {
                if(blinkOn)
                    textRenderer.drawString(g, GameData.driverName, 14, rowCenter, 0xffffff, 20);
            } else
            if(GameData.vsMode)
            {
                // In vs mode the rival's name depends only on whether trackIndex is even or odd,
                // the same rule goToTrackResult uses.
                String rival = "M.Schuh";
                if((trackIndex & 1) == 0)
                    rival = "Barric";
                textRenderer.drawString(g, rival, 14, rowCenter, 0, 20);
                // Storing the rival's time in bestTime is what goToTrackResult later divides by 3
                // for rivalLapTime.
                bestTime = rankTable[i][1];
            } else
            {
                textRenderer.drawText(g, rankTable[i][0], 14, rowCenter, 0, 20);
            }
            if(GameData.vsMode)
            {
                // In vs mode the player shows lapTime, the last lap measured by drawHud, and the
                // rival a third of its time; a rival time of 9000 shows as 3000.
                if(rankTable[i][0] == -1)
                    setTimeDisplay(lapTime);
                else
                    setTimeDisplay(bestTime / 3);
            } else
            {
                setTimeDisplay(rankTable[i][1]);
            }
            textRenderer.drawChars(g, timeText, 166, rowCenter, 0, 24);
            rowCenter += textRenderer.getLineHeight() + 1;
        }

        int endY = rowCenter + (textRenderer.getLineHeight() >> 1);
        // The continue prompt appears only when every row up to maxRows is filled; in mode 2
        // updateRaceResults likewise ignores keys until the second row has a time.
        if(blinkOn && i == maxRows)
            textRenderer.drawText(g, 48, 88, endY, 0, 17);
    }

    /**
     * Records browser: one track at a time, chosen by recordsTrack, shown as its position and name
     * between up and down arrows, then the first entry of both record tables, time on the left and
     * name right-aligned at x 172.
     */
    private static void drawRecords(Graphics g)
    {
        drawMenuPage(g, (byte)5, (byte)-1);
        g.setClip(0, 0, 176, 204);
        textRenderer.setStyle(0);
        int y = 40;
        if(upArrow != null)
        {
            g.drawImage(upArrow, 20, y, 20);
            y += upArrow.getHeight() + 2;
        }
        int cur = recordsTrack;
        if(cur < 0)
            cur += menuItems.length;
        textRenderer.drawString(g, (new StringBuffer()).append(cur + 1).append(".").toString(), 18, y, 0, 24);
        textRenderer.drawText(g, menuItems[cur], 20, y, 0, 20);
        y += textRenderer.getLineHeight() + rowGap;
        if(downArrow != null)
        {
            // rowGap is taken back because the arrow needs only a 2 px gap.
            y += 2 - rowGap;
            g.drawImage(downArrow, 20, y, 20);
            y += downArrow.getHeight() + 2;
        }
        for(int i = 0; i < 2; i++)
        {
            textRenderer.drawText(g, 16 + i, 20, y, 0, 20);
            int y1 = y + textRenderer.getLineHeight();
            setTimeDisplay(GameData.bestTimes[i * 3 * 16 + recordsTrack * 3]);
            textRenderer.drawChars(g, timeText, 20, y1, 0xffffff, 20);
            textRenderer.drawString(g, GameData.bestNames[i * 3 * 16 + recordsTrack * 3], 172, y1, 0xffffff, 24);
            y = y1 + textRenderer.getLineHeight();
        }

        pageDrawn = true;
        drawSoftKeys(g, 28, -1);
    }

    /**
     * Confirmation for resetting records: text 73 with soft-key labels; updateResetConfirm resets
     * on fire and leaves on back.
     */
    private static void drawResetConfirm(Graphics g)
    {
        drawMenuPage(g, (byte)5, (byte)-1);
        textRenderer.setStyle(0);
        textRenderer.drawText(g, 73, 88, 40, 0, 17);
        drawSoftKeys(g, 63, 62);
    }

    /**
     * About page: three text lines, the version string, text 29 and the info string, all centred,
     * starting below the up arrow's height when that image exists.
     */
    private static void drawAbout(Graphics g)
    {
        drawMenuPage(g, (byte)6, (byte)-1);
        int y = 40;
        textRenderer.setStyle(0);
        if(upArrow != null)
            y += upArrow.getHeight();
        textRenderer.drawText(g, 70, 88, y, 0, 17);
        y += textRenderer.getLineHeight();
        textRenderer.drawText(g, 71, 88, y, 0, 17);
        y += textRenderer.getLineHeight();
        textRenderer.drawText(g, 72, 88, y, 0, 17);
        y += textRenderer.getLineHeight();
        textRenderer.drawString(g, App.versionText, 88, y, 0, 17);
        y += textRenderer.getLineHeight();
        textRenderer.drawText(g, 29, 88, y, 0, 17);
        y += textRenderer.getLineHeight();
        textRenderer.drawString(g, App.infoText, 88, y, 0, 17);
        drawSoftKeys(g, 28, -1);
    }

    /**
     * Shows helpPageSize wrapped lines from helpScroll, using the start and length tables that
     * loadHelpText built over text 49. A line of length 0, from two breaks in a row, only moves y
     * down.
     */
    private static void drawHelpText(Graphics g)
    {
        drawMenuPage(g, (byte)11, (byte)-1);
        textRenderer.setStyle(0);
        int y = 40;
        for(int i = 0; i < helpPageSize; i++)
        {
            int line = helpScroll + i;
            if(line >= helpLineCount)
                break;
            short start = helpLineStarts[line];
            short len = helpLineLengths[line];
            if(len != 0)
                textRenderer.drawHelpLine(g, 49, start, len, 2, y, 0, 20);
            y += textRenderer.getLineHeight();
        }

        drawSoftKeys(g, -1, 27);
    }

    private static void updateHelpScroll()
    {
        if(InputManager.isPressed(InputManager.fireKey))
        {
            helpScroll += helpPageSize;
            if(helpScroll >= helpLineCount)
                goToMainMenu();
        }
    }

    // Wraps the help text into lines that fit the screen width; '|' forces a line break
    private static void loadHelpText()
    {
        // Lines must stay under 172 px, 4 px narrower than the screen, to fit after the x 2 indent
        // drawHelpText uses.
        int maxWidth = 172;
        System.out.println("Init help text");
        char text[] = textRenderer.loadChars(49);
        // Room for 120 lines; the wrapped text must not need more.
        helpLineStarts = new short[120];
        helpLineLengths = new short[120];
        helpLineCount = 0;
        textRenderer.setStyle(0);
        // lastSpace is the last place the current line may break, and flag tells how: 0 when it is
        // a space, which the next line skips, 1 when it is just after a '/' or '-', which stays on
        // the line before.
        int lastSpace = 0;
        int pos = 0;
        int lineStart = 0;
        int length = text.length;
        int flag = 0;
        while(lineStart < length) 
        {
            // The remaining text becomes the last line if it fits; otherwise the end of the text
            // breaks the line as a space would. An empty text still gets one line of length 0.
            if(pos == length && textRenderer.measure(text, lineStart, pos - lineStart) < maxWidth)
            {
                helpLineStarts[helpLineCount] = (short)lineStart;
                helpLineLengths[helpLineCount] = (short)(pos - lineStart);
                helpLineCount++;
                break;
            }
            if(pos == length || text[pos] == ' ')
            {
                if(textRenderer.measure(text, lineStart, pos - lineStart) >= maxWidth)
                {
                    helpLineStarts[helpLineCount] = (short)lineStart;
                    helpLineLengths[helpLineCount] = (short)(lastSpace - lineStart);
                    helpLineCount++;
                    lineStart = lastSpace;
                    if(flag == 0)
                        lineStart++;
                    flag = 0;
                    pos = lineStart;
                } else
                {
                    lastSpace = pos;
                    flag = 0;
                }
            } else
            if(text[pos] == '|')
            {
                // A '|' ends the line at once when the text before it fits, and the next line
                // starts after it. If that text does not fit, the line is cut at lastSpace first
                // and the '|' is reached again on the next line.
                if(textRenderer.measure(text, lineStart, pos - lineStart) < maxWidth)
                {
                    helpLineStarts[helpLineCount] = (short)lineStart;
                    helpLineLengths[helpLineCount] = (short)(pos - lineStart);
                    helpLineCount++;
                    lineStart = pos + 1;
                    lastSpace = lineStart;
                    flag = 0;
                } else
                {
                    helpLineStarts[helpLineCount] = (short)lineStart;
                    helpLineLengths[helpLineCount] = (short)(lastSpace - lineStart);
                    helpLineCount++;
                    lineStart = lastSpace;
                    if(flag == 0)
                        lineStart++;
                    pos = lineStart;
                    flag = 0;
                }
            } else
            if(text[pos] == '/' || text[pos] == '-')
            {
                // A '/' or '-' is measured together with the text before it, so a break after
                // either keeps the character on the upper line; pos is stepped back because the
                // loop's own increment follows.
                pos++;
                if(textRenderer.measure(text, lineStart, pos - lineStart) >= maxWidth)
                {
                    helpLineStarts[helpLineCount] = (short)lineStart;
                    helpLineLengths[helpLineCount] = (short)(lastSpace - lineStart);
                    helpLineCount++;
                    lineStart = lastSpace;
                    if(flag == 0)
                        lineStart++;
                    pos = lineStart;
                    flag = 0;
                } else
                {
                    lastSpace = pos;
                    pos--;
                    flag = 1;
                }
            }
            pos++;
        }
        System.out.println("Done");
    }

    /**
     * Opens the two-choice screen, state 5. The right soft key goes to state yes and the left to
     * state no.
     */
    private static void showPrompt(int top, int bottom, int no, int yes)
    {
        promptTop = top;
        promptBottom = bottom;
        noState = (byte)no;
        yesState = (byte)yes;
        state = 5;
    }

    private static void drawPrompt(Graphics g)
    {
        // The exit prompt, where yesState is 6, shows over the menu page. Other prompts show over the
        // dimmed race scene.
        if(menuBackground != null && yesState == 6)
        {
            drawMenuPage(g, (byte)1, (byte)-1);
        } else
        {
            sceneView.draw(g);
            g.setColor(0);
            g.setClip(0, 0, 176, 204);
            for(int i = 0; i < 204; i += 2)
            {
                g.drawLine(i, 0, i + 204, 204);
                g.drawLine(0, i, 176, i + 176);
            }

        }
        int y = 40 + textRenderer.getLineHeight();
        g.setClip(0, 0, 176, 204);
        textRenderer.drawText(g, promptTop, 88, y, 0, 17);
        if(promptBottom != -1)
        {
            y += textRenderer.getLineHeight();
            textRenderer.drawText(g, promptBottom, 88, y, 0, 17);
        }
        drawSoftKeys(g, 63, 62);
    }

    /**
     * Only the two soft keys leave the prompt; other keys keep it open.
     */
    private static void updatePrompt()
    {
        if(InputManager.isPressed(InputManager.rightSoftKey))
            state = yesState;
        else
        if(InputManager.isPressed(InputManager.leftSoftKey))
            state = noState;
    }

    /**
     * lapTimes has one slot per lap plus slot 0, which stays 0 as the start, so a lap's time is
     * its slot minus the one before; with lapCount 3 it has four slots. lastLap 1 and
     * lapMessageShown false keep the lap message off until the first lap ends.
     */
    private static void resetLapData()
    {
        lastLap = 1;
        lapMessageShown = false;
        messageTimer = 30;
        lapTimes = new int[GameData.lapCount + 1];
    }

    /**
     * Race HUD: position bar, speedometer and, in the player's own view, lap status plus the lap
     * message; with a camera car chosen, a "Car Cam" label replaces both. Lap tracking and
     * finishRace run from drawLapStatus, so only while cameraCar is -1.
     */
    private static void drawHud(Graphics g)
    {
        g.setClip(0, 0, 176, 204);
        drawPositionBar(g);
        textRenderer.setStyle(0);
        byte cur = GameData.currentTrack;
        if(GameData.cameraCar == -1)
            shownSpeed = Math.abs(GameData.getStat((byte)1));
        else
            shownSpeed = Math.abs(GameData.getCarStat(GameData.cameraCar, 1));
        // The doubled value feeds both the displayed speed and the speedArc index (shownSpeed >>
        // 2).
        shownSpeed <<= 1;
        drawSpeedometer(g, 174, 202, shownSpeed);
        if(GameData.cameraCar == -1)
        {
            drawLapStatus(g);
            textRenderer.setStyle(0);
            if(messageTimer > 0)
            {
                // For 30 frames after a lap ends, the lap's time is shown with text 16 blinking
                // when it beats bestTime, or text 65 otherwise.
                if(lapMessageShown)
                {
                    // lastLap is already the new lap, so this is the one just completed; finishing
                    // lap 1 gives lapTimes[1] - lapTimes[0].
                    lapTime = lapTimes[lastLap - 1] - lapTimes[lastLap - 2];
                    if(lapTime < bestTime)
                    {
                        if(blinkOn)
                            textRenderer.drawText(g, 16, 88, 40, 0xffffff, 17);
                    } else
                    {
                        textRenderer.drawText(g, 65, 88, 40, 0xffffff, 17);
                    }
                    // Set once per lap change in mode 0, so each lap is merged into table 0 for
                    // the current track a single time. The three stored entries and the new time
                    // become rows of time and original slot, GameData.sortRows orders them, and
                    // the first three rows are written back, each name following its row's slot.
                    // Empty entries, time 0, carry 0x57e40 while sorting and return to 0.
                    if(lapRecordPending)
                    {
                        int row[][] = new int[4][2];
                        String names[] = new String[4];
                        row[3][0] = lapTime;
                        row[3][1] = 3;
                        names[3] = GameData.driverName;
                        int base = cur * 3;
                        for(int i = 0; i < 3; i++)
                        {
                            if(GameData.bestTimes[base + i] == 0)
                                row[i][0] = 0x57e40;
                            else
                                row[i][0] = GameData.bestTimes[base + i];
                            row[i][1] = i;
                            names[i] = GameData.bestNames[base + i];
                        }

                        GameData.sortRows(row, 0, row.length - 1);
                        for(int i = 0; i < 3; i++)
                        {
                            if(row[i][0] == 0x57e40)
                                GameData.bestTimes[base + i] = 0;
                            else
                                GameData.bestTimes[base + i] = row[i][0];
                            GameData.bestNames[base + i] = names[row[i][1]];
                        }

                        lapRecordPending = false;
                    }
                    setTimeDisplay(lapTime);
                    textRenderer.drawChars(g, timeText, 88, 40 + textRenderer.getLineHeight(), 0, 17);
                }
                // Counts the message down; once it reaches 0 the else branch clears
                // lapMessageShown.
                messageTimer--;
            } else
            {
                lapMessageShown = false;
            }
        } else
        {
            textRenderer.drawString(g, (new StringBuffer()).append("Car Cam ").append(GameData.cameraCar + 1).toString(), 88, 40, 0, 17);
        }
    }

    private static void drawPositionBar(Graphics g)
    {
        // A grey and a white 1 px line form the bar, and the black mark at barMid is its fixed
        // reference point.
        g.setColor(0xaaaaaa);
        g.fillRect(3, barTop, 1, barHeight + 1);
        g.setColor(0xffffff);
        g.fillRect(2, barTop - 1, 1, barHeight + 1);
        g.setColor(0);
        g.fillRect(1, barMid + barTop, 4, 2);
        int count = 5;
        if(GameData.vsMode)
            count = 1;
        for(int i = 0; i < count; i++)
        {
            // Opponents cycle through carColors; vs mode draws its single opponent in red.
            if(GameData.vsMode)
                g.setColor(0xfc161c);
            else
                g.setColor(carColors[i % sceneView.lineCount.length]);
            // barScale is (barHeight << 21) / lapLength, so one lap spans barHeight pixels.
            // For example, with barHeight 140, a car a quarter lap ahead is drawn 35 px above
            // barMid. Values above the top wrap once by adding barHeight.
            int py = -(GameData.getCarPosition(i) * barScale >> 21) + barMid;
            if(py < 0)
                py += barHeight;
            g.fillRect(1, barTop + py - 1, 4, 2);
        }

        g.setColor(0xff0000);
        // The player's mark uses the same scale and is drawn last, in red, so it lies over any
        // opponent at the same spot.
        int my = -(GameData.getPlayerPosition() * barScale >> 21) + barMid;
        if(my < 0)
            my += barHeight;
        g.fillRect(1, barTop + my - 1, 4, 2);
    }

    private static void drawSpeedometer(Graphics g, int x, int y, int speed)
    {
        int dist;
        // The displayed number is scaled differently for each of the two unit settings. For
        // example, a speed value of 200 shows 257 with speedUnits 0 and 157 with speedUnits 1.
        if(GameData.speedUnits == 0)
            dist = (speed * 330) >> 8;
        else
            dist = (speed * 201) >> 8;
        // Anchor 40 is BOTTOM|RIGHT, so the dial ends at (174, 202); speedUnits picks one of the
        // two dial images.
        g.drawImage(speedometerImages[GameData.speedUnits], x, y, 40);
        // This reads shownSpeed rather than the speed argument; drawHud passes that same field, so
        // they agree. speedArc is indexed by a quarter of it and the entry divided by 32.
        int arc = GameData.speedArc[shownSpeed >> 2] >> 5;
        int width = speedometerImages[GameData.speedUnits].getWidth();
        int height = speedometerImages[GameData.speedUnits].getHeight();
        // Two clipped copies of speedFillImage reveal a horizontal and a vertical strip whose
        // lengths follow the arc value.
        g.setClip(x - width, (y - height) + 17, arc + 10, 10);
        g.drawImage(speedFillImage, x, y, 40);
        g.setClip(x - 11, (y - height + 64) - arc, 12, height);
        g.drawImage(speedFillImage, x, y, 40);
        x -= 38;
        y -= 25;
        // Writes three digits from the right: ones at x - 38, tens 7 px left of that, hundreds 7
        // px further. Each digit shifts the number image left by five pixels per digit value
        // inside a 5 by 11 clip, so 257 draws 7, 5, then 2.
        for(int i = 0; i < 3; i++)
        {
            int d = dist % 10;
            dist /= 10;
            g.setClip(x, y, 5, 11);
            g.drawImage(cockpitNumbers, x - d * 5, y, 20);
            x -= 7;
        }
    }

    private static void drawLapStatus(Graphics g)
    {
        int lx = 2;
        int ly = 2;
        g.setClip(0, 0, 176, 204);
        // stat 0 divided by lapLength counts completed laps; with lapLength 1000 and stat 2500,
        // currentLap is 3.
        currentLap = GameData.getStat((byte)0) / GameData.lapLength + 1;
        textRenderer.setStyle(0);
        textRenderer.drawString(g, "LAP", lx, ly, 0xffffff, 20);
        // getWidth is the width of "LAP" just drawn, so the lap number follows 2 px after it, and
        // the lap total is drawn bottom-left aligned (anchor 36) after the number.
        int valX = lx + (textRenderer.getWidth() + 2);
        textRenderer.setStyle(1);
        textRenderer.drawString(g, (new StringBuffer()).append(currentLap).toString(), valX, ly, 0, 20);
        int totalX = valX + textRenderer.getWidth();
        int totalY = ly + textRenderer.getLineHeight();
        textRenderer.setStyle(0);
        textRenderer.drawString(g, (new StringBuffer()).append("/").append(GameData.lapCount).toString(), totalX, totalY, 0, 36);
        int px = 2;
        totalY += 2;
        String posText = "-";
        String posTotal = "-";
        // vs mode shows dashes in place of the position and the field size.
        if(!GameData.vsMode)
        {
            posText = (new StringBuffer()).append(GameData.currentPlace).toString();
            posTotal = "6";
        }
        textRenderer.drawString(g, "POS", px, totalY, 0xffffff, 20);
        int pvx = px + (textRenderer.getWidth() + 2);
        textRenderer.setStyle(1);
        textRenderer.drawString(g, posText, pvx, totalY, 0, 20);
        int ptx = pvx + textRenderer.getWidth();
        int pty = totalY + textRenderer.getLineHeight();
        textRenderer.setStyle(0);
        textRenderer.drawString(g, (new StringBuffer()).append("/").append(posTotal).toString(), ptx, pty, 0, 36);
        textRenderer.setStyle(1);
        // stat 3 divided by 10 gives the race time in hundredths for setTimeDisplay, drawn at the
        // top right.
        setTimeDisplay(GameData.getStat((byte)3) / 10);
        textRenderer.drawChars(g, timeText, 174, 2, 0, 24);
        // Runs once per lap change: stores the race time at the end of lap lastLap, starts the
        // 30-frame lap message and, in mode 0, marks the lap for merging into the records and
        // takes the track's best stored lap, or 0x57e40 when none is stored, as bestTime.
        if(lastLap != currentLap)
        {
            lapMessageShown = true;
            if(mode == 0)
            {
                lapRecordPending = true;
                if(GameData.bestTimes[GameData.currentTrack * 3] == 0)
                    bestTime = 0x57e40;
                else
                    bestTime = GameData.bestTimes[GameData.currentTrack * 3];
            } else
            {
                bestTime = 0;
            }
            messageTimer = 30;
            lapTimes[lastLap] = GameData.getStat((byte)3) / 10;
        }
        // Crossing the end of the final lap finishes the race; lapTimes[lastLap] was just written,
        // and finishRace reads it as the race time before lastLap moves on.
        if(currentLap > GameData.lapCount)
            finishRace();
        lastLap = currentLap;
    }

    // Formats a time in hundredths of a second as mm:ss.hh, or dashes for zero
    private static void setTimeDisplay(int time)
    {
        // timeText is one shared buffer, so each caller formats right before drawing it.
        if(time == 0)
        {
            for(int i = 0; i < timeText.length; i++)
                timeText[i] = emptyTimeText[i];

        } else
        {
            // Digits fill from the right with the minute tens kept below 6, so minutes wrap after
            // 59. For 12345 the buffer becomes 02:03.45.
            timeText[7] = (char)((time % 10) + 48);
            int t1 = time / 10;
            timeText[6] = (char)((t1 % 10) + 48);
            int t2 = t1 / 10;
            timeText[4] = (char)((t2 % 10) + 48);
            int t3 = t2 / 10;
            timeText[3] = (char)((t3 % 6) + 48);
            int t4 = t3 / 6;
            timeText[1] = (char)((t4 % 10) + 48);
            int t5 = t4 / 10;
            timeText[0] = (char)((t5 % 6) + 48);
        }
    }

    /**
     * One logic step: from state 4 on, the sound key toggles sound and saves at once, then the
     * current state's update runs.
     */
    public void update()
    {
        if(!running)
            return;
        if(state >= 4 && InputManager.isPressed(InputManager.soundKey))
        {
            GameData.soundOn ^= 1;
            GameData.save();
            InputManager.setMuted(GameData.soundOn == 0);
        }
        switch(state)
        {
        case 1:
            onStart();
            break;

        case 2:
            updateLogo();
            break;

        case 3:
            updateLanguageList();
            break;

        case 4:
            updateSplashScreen();
            break;

        case 5:
            updatePrompt();
            break;

        // Exit: sound is unmuted, keys are cleared and InputManager.running is cleared.
        case 6:
            InputManager.setMuted(false);
            InputManager.clearKeys();
            InputManager.running = false;
            break;

        // Reached from the pause prompt to quit a race: the scene is released with collections
        // around it to free its memory, then mode 1 returns to the main menu and other modes to
        // track selection.
        case 7:
            InputManager.playSound(3);
            System.gc();
            sceneView.release();
            sceneView = null;
            System.gc();
            if(mode == 1)
                goToMainMenu();
            else
                goToTrackSelect();
            break;

        case 11:
            updateLoading();
            break;

        case 12:
            updateRace();
            break;

        case 13:
            updatePauseMenu();
            break;

        case 14:
            updateRaceResults();
            break;

        case 21:
            updateMainMenu();
            break;

        case 22:
            updateNameEntry();
            break;

        case 23:
            updateTrackSelect();
            break;

        case 24:
            updateTrackInfo();
            break;

        case 25:
            updateTrackResult();
            break;

        case 26:
            updateHelpScroll();
            break;

        case 27:
            updateCarSetup();
            break;

        case 28:
            updateOptions();
            break;

        case 29:
            updateRecords();
            break;

        case 30:
            updateResetConfirm();
            break;

        // About page: only the back key leaves.
        case 31:
            if(InputManager.isPressed(InputManager.backKey))
            {
                InputManager.playSound(3);
                goToMainMenu();
            }
            break;
        }
    }

    /**
     * Language list: up and down wrap over the five entries, and fire picks language 0 to 4 for
     * items 1 to 5.
     */
    private static void updateLanguageList()
    {
        if(InputManager.isPressed(InputManager.upKey))
        {
            menuCursor--;
            if(menuCursor < 0)
                menuCursor += menuItems.length;
        }
        if(InputManager.isPressed(InputManager.downKey))
        {
            menuCursor++;
            menuCursor %= menuItems.length;
        }
        if(InputManager.isPressed(InputManager.fireKey))
        {
            popupScroll = 0;
            switch(menuItems[menuCursor])
            {
            case 1:
                setLanguage(0);
                break;

            case 2:
                setLanguage(1);
                break;

            case 3:
                setLanguage(2);
                break;

            case 4:
                setLanguage(3);
                break;

            case 5:
                setLanguage(4);
                break;
            }
            // menuStarted separates the first choice at startup, which goes on to the splash
            // screen, from a later visit through options, which returns there with the cursor on
            // the last options row.
            if(menuStarted)
            {
                goToOptions();
                subMenuCursor = (byte)(menuItems.length - 1);
            } else
            {
                initSplashScreen();
            }
            menuStarted = true;
        }
    }

    /**
     * Any key leaves the results; until then the race keeps advancing behind the overlay.
     */
    private static void updateRaceResults()
    {
        if(InputManager.isPressed(InputManager.anyKey))
        {
            InputManager.playSound(3);
            // Mode 1 returns straight to the main menu without saving, mode 2 waits until the
            // rival's row has a time, and other cases show the result page and save.
            switch(mode)
            {
            case 1:
                goToMainMenu();
                return;

            case 2:
                if(rankTable[1][1] == 0)
                    return;
                break;
            }
            goToTrackResult();
            GameData.save();
        } else
        {
            GameData.advance(InputManager.frameTime - paintOffset);
        }
    }

    private static void updateTrackResult()
    {
        // blocked is true when no key is pressed or when the right key is, so any other key
        // proceeds.
        boolean blocked = InputManager.isPressed(InputManager.rightKey) || !InputManager.isPressed(InputManager.anyKey);
        switch(mode)
        {
        // Mode 0 in the top three goes on to track selection; outside it, fire retries through car
        // setup and back goes to track selection.
        case 0:
            if(GameData.racePlace < 4)
            {
                if(!blocked)
                {
                    InputManager.playSound(3);
                    goToTrackSelect();
                }
                break;
            }
            if(InputManager.isPressed(InputManager.fireKey))
            {
                InputManager.playSound(3);
                goToCarSetup();
            } else
            if(InputManager.isPressed(InputManager.backKey))
            {
                InputManager.playSound(3);
                goToTrackSelect();
            }
            break;

        default:
            if(!blocked)
            {
                InputManager.playSound(3);
                if(mode == 1)
                    goToMainMenu();
                else
                    goToTrackSelect();
            }
            break;
        }
    }

    /**
     * Pause menu over items 9, 25, 24, 7 and 10 from goToPauseMenu.
     */
    private static void updatePauseMenu()
    {
        if(InputManager.isPressed(InputManager.upKey))
        {
            pauseCursor--;
            if(pauseCursor < 0)
                pauseCursor += menuItems.length;
        }
        if(InputManager.isPressed(InputManager.downKey))
        {
            pauseCursor++;
            pauseCursor %= menuItems.length;
        }
        if(InputManager.isPressed(InputManager.fireKey))
        {
            switch(menuItems[pauseCursor])
            {
            case 7:
                // Quitting asks first: no returns to state 13, yes goes to state 7, which ends the
                // race.
                showPrompt(73, -1, 13, 7);
                break;

            case 9:
                InputManager.playSound(3);
                // If the lights had already gone green, jumping lightsScroll to the image height
                // keeps them hidden; otherwise the clock restarts so the light sequence begins
                // again from its first second.
                if(GameData.lightsDone)
                {
                    lightsScroll = lightsImage.getHeight();
                } else
                {
                    clockStart = System.currentTimeMillis();
                    paintTime = System.currentTimeMillis();
                }
                secondsElapsed = (int)(clockStart - System.currentTimeMillis());
                // Reports the time spent in the pause menu, measured from pauseStartTime set when
                // pausing.
                GameData.reportPause(System.currentTimeMillis() - pauseStartTime);
                state = 12;
                break;
            }
        }
        // The same fire press also toggles the setting of the highlighted item.
        if(InputManager.isPressed(InputManager.fireKey))
            switch(menuItems[pauseCursor])
            {
            case 10:
                GameData.speedUnits ^= 1;
                break;

            case 24:
                GameData.vibration ^= 1;
                System.out.println((new StringBuffer()).append("Vibration is now ").append(GameData.vibration).toString());
                break;

            case 25:
                GameData.soundOn ^= 1;
                InputManager.setMuted(GameData.soundOn == 0);
                break;
            }
    }

    /**
     * Main menu over items 5, 2, 3, 81, 4, 11, 6 and 7; items 2, 3 and 81 set mode 0, 1 and 2
     * before track selection.
     */
    private static void updateMainMenu()
    {
        if(InputManager.isPressed(InputManager.upKey))
        {
            menuCursor--;
            if(menuCursor < 0)
                menuCursor += menuItems.length;
        }
        if(InputManager.isPressed(InputManager.downKey))
        {
            menuCursor++;
            menuCursor %= menuItems.length;
        }
        if(InputManager.isPressed(InputManager.fireKey))
        {
            popupScroll = 0;
            InputManager.playSound(3);
            switch(menuItems[menuCursor])
            {
            case 2:
                mode = 0;
                goToTrackSelect();
                break;

            case 3:
                mode = 1;
                goToTrackSelect();
                break;

            case 4:
                goToOptions();
                break;

            case 5:
                goToRecords();
                break;

            case 6:
                state = 31;
                break;

            case 7:
                // Exiting asks first: no returns to state 21 and yes goes to state 6.
                showPrompt(73, -1, 21, 6);
                break;

            case 11:
                helpScroll = 0;
                textRenderer.setStyle(0);
                // A page holds as many lines as fit in 164 px less the soft-key height and 2; with
                // height 10 that is 15 lines.
                helpPageSize = (164 - softKeyHeight - 2) / textRenderer.getLineHeight();
                state = 26;
                break;

            case 81:
                mode = 2;
                goToTrackSelect();
                break;
            }
        }
    }

    /**
     * Left and right wrap trackIndex over the 16 tracks.
     */
    private static void updateTrackSelect()
    {
        if(InputManager.isPressed(InputManager.leftKey))
        {
            trackIndex--;
            if(trackIndex < 0)
                trackIndex += 16;
        }
        if(InputManager.isPressed(InputManager.rightKey))
        {
            trackIndex++;
            trackIndex %= 16;
        }
        // Locked tracks cannot be started unless the driver name equals the default name, which
        // matches the lock icon rule in drawTrackDetails.
        if(InputManager.isPressed(InputManager.fireKey) && (GameData.driverName.equals(GameData.defaultName) || trackIndex < GameData.tracksUnlocked))
        {
            InputManager.playSound(3);
            // Mode 1 starts the race at once; other modes show the track info page and then car
            // setup.
            if(mode == 1)
                startRace();
            else
                goToTrackInfo();
        }
        if(InputManager.isPressed(InputManager.backKey))
        {
            InputManager.playSound(3);
            goToMainMenu();
        }
    }

    private static void updateTrackInfo()
    {
        if(InputManager.isPressed(InputManager.fireKey))
        {
            InputManager.playSound(3);
            goToCarSetup();
        } else
        if(InputManager.isPressed(InputManager.backKey))
        {
            InputManager.playSound(3);
            goToTrackSelect();
        }
    }

    /**
     * Car setup: up and down move between the two items, left and right change the highlighted
     * setting, fire starts the race and back goes to the main menu.
     */
    private static void updateCarSetup()
    {
        if(InputManager.isPressed(InputManager.upKey))
        {
            subMenuCursor--;
            if(subMenuCursor < 0)
                subMenuCursor += menuItems.length;
        }
        if(InputManager.isPressed(InputManager.downKey))
        {
            subMenuCursor++;
            subMenuCursor %= menuItems.length;
        }
        int dir = 0;
        if(InputManager.isPressed(InputManager.leftKey))
            dir = -1;
        if(InputManager.isPressed(InputManager.rightKey))
            dir = 1;
        switch(subMenuCursor)
        {
        case 0:
            // Adding dir + 3 before the modulo keeps the setting within 0 to 2; 0 with left gives
            // (0 + 2) % 3 = 2.
            GameData.steeringSetting += dir + 3;
            GameData.steeringSetting %= 3;
            break;

        case 1:
            GameData.wingSetting += dir + 3;
            GameData.wingSetting %= 3;
            break;
        }
        if(InputManager.isPressed(InputManager.fireKey))
        {
            InputManager.playSound(3);
            startRace();
        } else
        if(InputManager.isPressed(InputManager.backKey))
        {
            InputManager.playSound(3);
            goToMainMenu();
        }
    }

    /**
     * Records browser: up and down wrap recordsTrack over 16 tracks and clear pageDrawn; back
     * returns to the main menu.
     */
    private static void updateRecords()
    {
        if(InputManager.isPressed(InputManager.upKey))
        {
            pageDrawn = false;
            recordsTrack--;
            if(recordsTrack < 0)
                recordsTrack += 16;
        }
        if(InputManager.isPressed(InputManager.downKey))
        {
            pageDrawn = false;
            recordsTrack++;
            recordsTrack %= 16;
        }
        if(InputManager.isPressed(InputManager.backKey))
        {
            InputManager.playSound(3);
            goToMainMenu();
        }
    }

    private static void updateResetConfirm()
    {
        if(InputManager.isPressed(InputManager.backKey))
        {
            InputManager.playSound(3);
            goToMainMenu();
        } else
        if(InputManager.isPressed(InputManager.fireKey))
        {
            InputManager.playSound(3);
            GameData.resetRecords();
            goToOptions();
        }
    }

    /**
     * Options over items 8, 22, 26, 25, 24, 103 and 10; back saves the settings after returning to
     * the main menu.
     */
    private static void updateOptions()
    {
        if(InputManager.isPressed(InputManager.backKey))
        {
            InputManager.playSound(3);
            goToMainMenu();
            GameData.save();
        }
        if(InputManager.isPressed(InputManager.upKey))
        {
            subMenuCursor--;
            if(subMenuCursor < 0)
                subMenuCursor += menuItems.length;
        }
        if(InputManager.isPressed(InputManager.downKey))
        {
            subMenuCursor++;
            subMenuCursor %= menuItems.length;
        }
        // The view style item changes with left and right, within 0 to 2, and ignores fire; every
        // other item acts on fire.
        if(menuItems[subMenuCursor] == 22)
        {
            int dir = 0;
            if(InputManager.isPressed(InputManager.leftKey))
                dir = -1;
            if(InputManager.isPressed(InputManager.rightKey))
                dir = 1;
            GameData.viewStyle += dir + 3;
            GameData.viewStyle %= 3;
        } else
        if(InputManager.isPressed(InputManager.fireKey))
        {
            switch(menuItems[subMenuCursor])
            {
            case 8:
                // mode -1 makes updateNameEntry's confirm return to options rather than to track
                // selection.
                mode = -1;
                state = 22;
                break;

            case 10:
                GameData.speedUnits ^= 1;
                break;

            case 24:
                GameData.vibration ^= 1;
                System.out.println((new StringBuffer()).append("Vibration is now ").append(GameData.vibration).toString());
                break;

            case 25:
                GameData.soundOn++;
                GameData.soundOn %= 2;
                InputManager.setMuted(GameData.soundOn == 0);
                break;

            case 26:
                state = 30;
                break;

            case 103:
                goToLanguageList();
                break;
            }
        }
    }

    /**
     * Name entry: the arrow keys move the keyboard cursor, and fire acts on the selected key code:
     * 26 adds a space, 27 deletes the last character, 28 switches case, 29 confirms and any other
     * adds the current character. The name is capped at 6 characters.
     */
    private static void updateNameEntry()
    {
        // Back leaves only while menuCursor is 0.
        if(InputManager.isPressed(InputManager.backKey) && menuCursor == 0)
        {
            InputManager.playSound(3);
            goToMainMenu();
        }
        if(InputManager.isPressed(InputManager.upKey))
            textRenderer.cursorRow--;
        if(InputManager.isPressed(InputManager.downKey))
            textRenderer.cursorRow++;
        if(InputManager.isPressed(InputManager.leftKey))
            textRenderer.cursorCol--;
        if(InputManager.isPressed(InputManager.rightKey))
            textRenderer.cursorCol++;
        if(InputManager.isPressed(InputManager.fireKey))
        {
            switch(textRenderer.selectedKey())
            {
            case 26:
                if(GameData.driverName.length() < 6)
                    GameData.driverName = (new StringBuffer()).append(GameData.driverName).append(" ").toString();
                break;

            case 27:
                if(GameData.driverName.length() > 0)
                    GameData.driverName = GameData.driverName.substring(0, GameData.driverName.length() - 1);
                break;

            case 28:
                textRenderer.upperCase = !textRenderer.upperCase;
                break;

            case 29:
                // Confirming needs a non-empty name; mode 2 goes on to track selection and any
                // other mode returns to options.
                if(GameData.driverName.length() != 0)
                {
                    InputManager.playSound(3);
                    switch(mode)
                    {
                    case 2:
                        goToTrackSelect();
                        break;

                    default:
                        goToOptions();
                        break;
                    }
                }
                break;

            default:
                if(GameData.driverName.length() < 6)
                    GameData.driverName = (new StringBuffer()).append(GameData.driverName).append(textRenderer.currentChar()).toString();
                break;
            }
        }
    }

    /**
     * Race step: held keys drive the car, presses handle the camera, pause and overlay, and then
     * the race advances one frame.
     */
    private static void updateRace()
    {
        boolean pressed = false;
        if(InputManager.isHeld(InputManager.accelKey))
        {
            GameData.accelerate();
            pressed = true;
        }
        if(InputManager.isHeld(InputManager.brakeKey))
        {
            GameData.brake();
            pressed = true;
        }
        if(InputManager.isHeld(InputManager.steerLeftKey))
        {
            GameData.steerLeft();
            pressed = true;
        }
        if(InputManager.isHeld(InputManager.steerRightKey))
        {
            GameData.steerRight();
            pressed = true;
        }
        // Car camera is available only once all 16 tracks are unlocked or with the default name.
        // It cycles -1, 0..4 and back to -1, where -1 is the player's own view in drawHud.
        if(InputManager.isPressed(InputManager.cameraKey) && (GameData.tracksUnlocked == 16 || GameData.driverName.equals(GameData.defaultName)))
        {
            GameData.cameraCar++;
            if(GameData.cameraCar >= 5)
                GameData.cameraCar = -1;
            pressed = true;
        }
        if(InputManager.isPressed(InputManager.pauseKey))
        {
            // The clock restarts so secondsElapsed counts time in the pause menu, and
            // pauseStartTime lets the resume item report the pause length.
            clockStart = System.currentTimeMillis();
            paintTime = clockStart;
            pauseCursor = 0;
            InputManager.clearKeys();
            pauseStartTime = System.currentTimeMillis();
            goToPauseMenu();
            pressed = true;
        }
        // Toggles the frame-rate and memory overlay drawn at the end of paint.
        if(GameData.driverName.equals(GameData.cheatName) && InputManager.isPressed(InputManager.debugKey))
        {
            debugOverlay = !debugOverlay;
            pressed = true;
        }
        // The car coasts only on frames where none of the keys above was handled.
        if(!pressed)
            GameData.coast();
        GameData.advance(InputManager.frameTime - paintOffset);
    }

    /**
     * Loads the splash images if missing, plays sound 0 and restarts the clock so
     * updateSplashScreen's 2-second wait starts now.
     */
    private static void initSplashScreen()
    {
        System.out.println("Init Splash Screen");
        if(menuOverlay == null)
            menuOverlay = loadImage("menuover.png");
        if(menuBackground == null)
            menuBackground = loadImage("menuback.png");
        InputManager.playSound(0);
        state = 4;
        clockStart = System.currentTimeMillis();
        secondsElapsed = 0;
        System.out.println("Done");
    }

    private static void updateSplashScreen()
    {
        // loadImages returns at once after its first run, so later calls cost nothing until
        // updateLoading clears gfxLoaded.
        loadImages();
        if(secondsElapsed > 2 && InputManager.isPressed(InputManager.anyKey))
        {
            InputManager.clearKeys();
            clockStart = System.currentTimeMillis();
            paintTime = System.currentTimeMillis();
            secondsElapsed = 0;
            goToMainMenu();
            // The main menu opens with its third row highlighted.
            menuCursor = 2;
        }
    }

    /**
     * Keeps building the keyboard during the logo; after more than 4 seconds the logo image is
     * dropped and the language list opens.
     */
    private static void updateLogo()
    {
        textRenderer.buildKeyboard();
        if(secondsElapsed > 4)
        {
            logoImage = null;
            goToLanguageList();
        }
    }

    /**
     * Loads one scene part per update, 71 in all; the first call also frees the menu graphics and
     * track preview and clears gfxLoaded, so loadImages reloads them after the race.
     */
    private static void updateLoading()
    {
        System.gc();
        System.out.println((new StringBuffer()).append("Load ").append(loadedCount).append(" free ").append(Runtime.getRuntime().freeMemory()).toString());
        if(loadedCount == 0)
        {
            System.out.println("Free memory");
            System.gc();
            System.out.println((new StringBuffer()).append("Before ").append(Runtime.getRuntime().freeMemory()).toString());
            gfxLoaded = false;
            menuBackground = null;
            flagImage = null;
            thePitImage = null;
            resultImage = null;
            GameData.previewRgb = null;
            System.gc();
            System.out.println((new StringBuffer()).append("Aftere ").append(Runtime.getRuntime().freeMemory()).toString());
        }
        if(loadedCount < loadTotal)
            sceneView.loadPart(loadedCount++);
        else
        if(loadedCount == loadTotal && InputManager.isPressed(InputManager.anyKey))
        {
            // With every part loaded, any key starts the race and restarts the clock, so the start
            // lights count from this moment.
            state = 12;
            clockStart = System.currentTimeMillis();
            paintTime = System.currentTimeMillis();
            GameData.newSession();
        }
    }

    /**
     * First step from state 1: starts the clock and input handling, applies the saved mute setting
     * and moves to the logo, state 2.
     */
    private void onStart()
    {
        paintTime = System.currentTimeMillis();
        clockStart = System.currentTimeMillis();
        InputManager.init();
        InputManager.start();
        InputManager.setMuted(GameData.soundOn == 0);
        state = 2;
    }

    /**
     * Releases any race scene, drops the splash overlay, makes sure menu images are loaded and
     * installs the main-menu items. menuCursor is kept, so the menu reopens on the last selection.
     */
    private static void goToMainMenu()
    {
        if(sceneView != null)
        {
            sceneView.release();
            sceneView = null;
            System.gc();
        }
        menuOverlay = null;
        loadImages();
        state = 21;
        menuItems = new byte[] {
            5, 2, 3, 81, 4, 11, 6, 7
        };
        popupText = null;
        popupScroll = 0;
    }

    private static void goToLanguageList()
    {
        // Item names come from the "lang" texts because no language has been chosen yet.
        textRenderer.loadText("lang");
        state = 3;
        menuItems = new byte[] {
            1, 2, 3, 4, 5
        };
        popupText = null;
        menuCursor = 0;
    }

    private static void goToOptions()
    {
        state = 28;
        menuItems = new byte[] {
            8, 22, 26, 25, 24, 103, 10
        };
        subMenuCursor = 0;
        popupText = null;
        popupScroll = 0;
    }

    private static void goToPauseMenu()
    {
        state = 13;
        menuItems = new byte[] {
            9, 25, 24, 7, 10
        };
        pauseCursor = 0;
    }

    /**
     * Sets up a race on trackIndex and enters the loading state. The starting place is 1 with the
     * default name, otherwise 6 in mode 1, 1 in mode 2 and GameData.randomInt(1, 6) in other
     * modes.
     */
    private static void startRace()
    {
        GameData.currentTrack = trackIndex;
        pageDrawn = false;
        if(GameData.driverName.equals(GameData.defaultName))
        {
            GameData.racePlace = 1;
        } else
        {
            switch(mode)
            {
            case 1:
                GameData.racePlace = 6;
                break;

            case 2:
                GameData.racePlace = 1;
                break;

            default:
                GameData.racePlace = (byte)GameData.randomInt(1, 6);
                break;
            }
        }
        sceneView = new SceneView(176, 204, 130);
        sceneView.init();
        lightsScroll = 1;
        resetLapData();
        GameData.resetRace();
        GameData.greenLight = false;
        // Racing the newly unlocked track ends its blinking markers.
        if(GameData.newTrackUnlocked && trackIndex == GameData.tracksUnlocked - 1)
            GameData.newTrackUnlocked = false;
        GameData.advance(InputManager.frameTime);
        barHeight = 140;
        // Fixed-point scale with 21 fraction bits used by drawPositionBar. barHeight << 21 must
        // stay within an int, which 140 does.
        barScale = (barHeight << 21) / GameData.lapLength;
        // With barHeight 140 the bar runs from y = 56 to 196, and barMid is 70.
        barTop = 196 - barHeight;
        barMid = barHeight >> 1;
        System.out.println((new StringBuffer()).append(" t ").append(barTop).append(" m ").append(barMid).append(" l ").append(barHeight).toString());
        // The scene loads in 71 parts; loadStep is 20736 / 71 = 292, the fill step drawLoading
        // scales by 1/128.
        loadTotal = 71;
        loadedCount = 0;
        loadStep = 20736 / loadTotal;
        popupText = null;
        popupScroll = 0;
        InputManager.interrupted = false;
        state = 11;
    }

    /**
     * Ends the race from drawLapStatus: the final place becomes racePlace, the camera switches to
     * car 0 and, in mode 0, the race time is merged into table 1 the same way drawHud merges lap
     * times into table 0.
     */
    private static void finishRace()
    {
        state = 14;
        GameData.racePlace = (byte)GameData.currentPlace;
        GameData.cameraCar = 0;
        if(mode == 0)
        {
            byte cur = GameData.currentTrack;
            // lapTimes[lastLap] is the time at the end of the last lap; with lapCount 3 it is
            // lapTimes[3], just written by drawLapStatus.
            raceTime = lapTimes[lastLap];
            int row[][] = new int[4][2];
            String names[] = new String[4];
            row[3][0] = raceTime;
            row[3][1] = 3;
            names[3] = GameData.driverName;
            int base = 48 + cur * 3;
            for(int i = 0; i < 3; i++)
            {
                if(GameData.bestTimes[base + i] == 0)
                    row[i][0] = 0x57e40;
                else
                    row[i][0] = GameData.bestTimes[base + i];
                row[i][1] = i;
                names[i] = GameData.bestNames[base + i];
            }

            GameData.sortRows(row, 0, row.length - 1);
            for(int i = 0; i < 3; i++)
            {
                if(row[i][0] == 0x57e40)
                    GameData.bestTimes[base + i] = 0;
                else
                    GameData.bestTimes[base + i] = row[i][0];
                GameData.bestNames[base + i] = names[row[i][1]];
            }

            // A top-three place plays sound 1, any other sound 2.
            if(GameData.racePlace < 4)
                InputManager.playSound(1);
            else
                InputManager.playSound(2);
        }
    }

    /**
     * Builds result rows in place order as pairs of name id, -1 for the player or 76 plus the
     * opponent index, and time. For each place the player is added when racePlace matches, then
     * the first opponent with that place and a time. With racePlace 2 and opponent 3 in place 0,
     * row 0 is id 79 and row 1 the player. Opponents without a time are left out.
     */
    private static void computeRanks()
    {
        // Clearing the times makes the first row with time 0 act as the end marker for
        // drawRaceResults.
        for(int i = 0; i < rankTable.length; i++)
            rankTable[i][1] = 0;

        int count = 5;
        if(GameData.vsMode)
            count = 1;
        int slot = 0;
        for(int i = 0; i < count + 1; i++)
        {
            if(GameData.racePlace - 1 == i)
            {
                rankTable[slot][0] = -1;
                rankTable[slot][1] = lapTimes[GameData.lapCount];
                slot++;
            }
            for(int j = 0; j < count; j++)
            {
                if(GameData.opponentPlaces[j] != i || GameData.opponentTimes[j] == 0)
                    continue;
                rankTable[slot][0] = 76 + j;
                rankTable[slot][1] = GameData.opponentTimes[j];
                slot++;
                break;
            }

        }

    }

    /**
     * Mode 1 races one lap and others three; the setup list holds the steering and wing items.
     */
    private static void goToCarSetup()
    {
        state = 27;
        popupText = null;
        if(mode == 1)
            GameData.lapCount = 1;
        else
            GameData.lapCount = 3;
        menuItems = new byte[] {
            82, 86
        };
        subMenuCursor = 0;
    }

    /**
     * The popup reads text 92, the driver name and text 93; the result image is loaded for the
     * bottom-left corner.
     */
    private static void goToTrackInfo()
    {
        state = 24;
        resultImage = loadImage("jtodt.png");
        popupText = (new StringBuffer()).append(textRenderer.getText(92)).append(GameData.driverName).append(textRenderer.getText(93)).toString();
        popupScroll = 0;
    }

    /**
     * Frees the race scene before loading the result image, picks popup text and image from the
     * outcome, and at the end reloads the menu images that updateLoading freed.
     */
    private static void goToTrackResult()
    {
        state = 25;
        popupScroll = 0;
        String image = "jtodt.png";
        System.gc();
        sceneView.release();
        sceneView = null;
        System.gc();
        switch(mode)
        {
        case 0:
            // A top-three finish in mode 0 may unlock a track; first place and the other top-three
            // places get different text and image, and lower places get text 100 with the default
            // image.
            if(GameData.racePlace < 4)
            {
                // Only winning the last unlocked track unlocks the next one, up to 16.
                // newTrackUnlocked drives the blinking markers until that track is raced.
                if(GameData.currentTrack == GameData.tracksUnlocked - 1 && GameData.tracksUnlocked < 16)
                {
                    System.out.println((new StringBuffer()).append("Unlock info : data.tracks_unlocked = ").append(GameData.tracksUnlocked).append(" data.track_count = ").append(16).append(" data.act_cup_track = ").append(GameData.currentTrack).toString());
                    GameData.tracksUnlocked++;
                    GameData.newTrackUnlocked = true;
                }
                if(GameData.racePlace == 1)
                {
                    popupText = textRenderer.getText(98);
                    image = "championship_won.png";
                } else
                {
                    popupText = textRenderer.getText(99);
                    image = "championship_lap_recod.png";
                }
            } else
            {
                popupText = textRenderer.getText(100);
            }
            resultName = GameData.driverName;
            resultTime = raceTime;
            resultImage = loadImage(image);
            break;

        case 1:
            goToMainMenu();
            break;

        case 2:
            {
                // bestTime holds the rival's time stored by drawRaceResults, and a third of it is
                // compared with the player's last lap; the player wins only with a strictly
                // smaller time. The image tag is g2 or g3 for a win and g0 or g1 for a loss, by
                // track parity.
                rivalLapTime = bestTime / 3;
                String tag;
                if(lapTime < rivalLapTime)
                {
                    if((trackIndex & 1) == 0)
                    {
                        popupText = textRenderer.getText(95);
                        tag = "g2";
                    } else
                    {
                        popupText = textRenderer.getText(94);
                        tag = "g3";
                    }
                    resultName = GameData.driverName;
                    resultTime = lapTime;
                } else
                {
                    if((trackIndex & 1) == 0)
                    {
                        popupText = textRenderer.getText(97);
                        tag = "g0";
                        resultName = "Barric";
                    } else
                    {
                        popupText = textRenderer.getText(96);
                        tag = "g1";
                        resultName = "M.Schu";
                    }
                    resultTime = rivalLapTime;
                }
                resultImage = loadImage((new StringBuffer()).append(tag).append(".png").toString());
                break;
            }
        }
        loadImages();
    }

    /**
     * Loads menu images, fills menuItems with the 16 track name ids and resets vs mode and lap
     * count. Mode 1 picks a random unlocked track with both settings at 1 and starts the race at
     * once, so state 23 is never drawn; mode 2 turns vs mode on.
     */
    private static void goToTrackSelect()
    {
        loadImages();
        state = 23;
        menuItems = new byte[16];
        for(int i = 0; i < 16; i++)
            menuItems[i] = (byte)(109 + GameData.trackNameIds[i]);

        popupScroll = 0;
        GameData.vsMode = false;
        GameData.lapCount = 3;
        popupText = null;
        switch(mode)
        {
        case 1:
            trackIndex = (byte)GameData.randomInt(0, GameData.tracksUnlocked - 1);
            GameData.steeringSetting = 1;
            GameData.wingSetting = 1;
            GameData.lapCount = 1;
            startRace();
            break;

        case 2:
            GameData.vsMode = true;
            break;
        }
    }

    /**
     * Starts the records browser on the first track, with the 16 track name ids as its list.
     */
    private static void goToRecords()
    {
        state = 29;
        menuItems = new byte[16];
        for(int i = 0; i < 16; i++)
            menuItems[i] = (byte)(109 + GameData.trackNameIds[i]);

        popupText = null;
        popupScroll = 0;
        recordsTrack = 0;
        pageDrawn = false;
    }

    /**
     * Draws the start light frame at y -lightsScroll, centred horizontally. lampOffsets holds, in
     * order, the spacing between lamps, the x of the first lamp and the y of the two lamp rows.
     */
    private static void drawStartLights(Graphics g)
    {
        int x = (176 - lightsImage.getWidth()) >> 1;
        int y = -lightsScroll;
        int w = lampImage.getWidth();
        int h = lampImage.getHeight() >> 1;
        g.setClip(0, 0, 176, 204);
        g.drawImage(lightsImage, x, y, 20);
        int bx = x + lampOffsets[1];
        // From second 8 on the offset doubles every frame, sliding the lights off the top.
        // drawRace stops calling this once the offset reaches the image height.
        // lightsScroll starts at 1 so that doubling moves it at all.
        if(secondsElapsed > 7)
            lightsScroll *= 2;
        if(secondsElapsed < 6)
        {
            // Lights one more lamp per second up to 5. Drawing at y - h inside an h-high clip
            // shows the lower half of lampImage.
            if(secondsElapsed > 5)
                secondsElapsed = 5;
            // prevSecond makes the tick sound play once per new second rather than every frame.
            if(prevSecond != secondsElapsed && secondsElapsed > 0)
                InputManager.playSound(5);
            // Each elapsed second lights one more lamp in both rows; lamp i sits 14 * i px right
            // of the first.
            int i = 0;
            int off = 0;
            while(i < secondsElapsed) 
            {
                g.setClip(bx + off, y + lampOffsets[2], w, h);
                g.drawImage(lampImage, bx + off, (y + lampOffsets[2]) - h, 20);
                g.setClip(bx + off, y + lampOffsets[3], w, h);
                g.drawImage(lampImage, bx + off, (y + lampOffsets[3]) - h, 20);
                i++;
                off += lampOffsets[0];
            }
            // Texts 43 and 45 blink under the lights during the first three seconds.
            if(secondsElapsed < 3 && blinkOn)
            {
                textRenderer.setStyle(0);
                g.setClip(0, 0, 176, 204);
                textRenderer.drawText(g, 43, 88, 40, 0, 17);
                textRenderer.drawText(g, 45, 88, 40 + textRenderer.getLineHeight() + 1, 0, 17);
            }
        } else
        {
            // From second 6 the five lamps of the first row are drawn from the top half of
            // lampImage, the race is marked started through greenLight and lightsDone, and sound 4
            // plays once.
            if(prevSecond != secondsElapsed && secondsElapsed == 6)
                InputManager.playSound(4);
            int i = 0;
            int off = 0;
            while(i < 5) 
            {
                g.setClip(bx + off, y + lampOffsets[2], w, h);
                g.drawImage(lampImage, bx + off, y + lampOffsets[2], 20);
                i++;
                off += lampOffsets[0];
            }
            GameData.lightsDone = true;
            GameData.greenLight = true;
        }
        // Remembering the second makes the sound checks above fire once per change.
        prevSecond = secondsElapsed;
    }

    /**
     * Resumes only from a paused state: input is reset and the clock restarted, and a running race
     * comes back in the pause menu instead of continuing.
     */
    public void onResume()
    {
        if(running)
            return;
        InputManager.reset();
        clockStart = System.currentTimeMillis();
        paintTime = clockStart;
        secondsElapsed = (int)(paintTime - clockStart) / 1000;
        paintOffset = (int)(paintTime - System.currentTimeMillis());
        if(state == 12)
            goToPauseMenu();
        running = true;
    }

    /**
     * Pauses once: keys are cleared, the clock is restarted, a race records when the pause began
     * for the resume report, and a load in progress starts over from part 0 with a full repaint.
     */
    public void onPause()
    {
        if(running)
        {
            InputManager.clearKeys();
            InputManager.reset();
            clockStart = System.currentTimeMillis();
            paintTime = clockStart;
            if(state == 12)
                pauseStartTime = System.currentTimeMillis();
            running = false;
            if(state == 11)
            {
                loadScreenDirty = true;
                loadTotal = 71;
                loadedCount = 0;
                loadStep = 20736 / loadTotal;
            }
            System.gc();
        }
    }

    /**
     * Records the chosen language, loads its texts named "text" plus the number, and rewraps the
     * help text for the new wording.
     */
    public static void setLanguage(int selected)
    {
        language = selected;
        String text = (new StringBuffer()).append("text").append(selected).toString();
        textRenderer.loadText(text);
        loadHelpText();
    }

    /**
     * Loads each shared image that is still null, once until gfxLoaded is cleared. gfxLoaded is
     * set even when the catch is reached, and errorText keeps the message.
     */
    private static void loadImages()
    {
        if(gfxLoaded)
            return;
        try
        {
            if(upArrow == null)
                upArrow = loadImage("up.png");
            if(downArrow == null)
                downArrow = loadImage("down.png");
            if(menuBackground == null)
                menuBackground = loadImage("menuback.png");
            if(flagImage == null)
                flagImage = loadImage("fl.png");
            if(lockIcon == null)
                lockIcon = loadImage("lock.png");
            if(popupLeftImage == null)
                popupLeftImage = loadImage("b0.png");
            if(popupRightImage == null)
                popupRightImage = loadImage("b1.png");
            if(markerImage == null)
                markerImage = loadImage("f.png");
            if(thePitImage == null)
                thePitImage = loadImage("thepit.png");
            if(cockpitNumbers == null)
                cockpitNumbers = loadImage("cockpit_number.png");
            // Two dials, picked by speedUnits in drawSpeedometer.
            if(speedometerImages == null)
            {
                speedometerImages = new Image[2];
                speedometerImages[0] = loadImage("sp0.png");
                speedometerImages[1] = loadImage("sp2.png");
            }
            if(speedFillImage == null)
                speedFillImage = loadImage("sp1.png");
            if(lightsImage == null)
                lightsImage = loadImage("l0.png");
            if(lampImage == null)
                lampImage = loadImage("l1.png");
            if(leftArrow == null)
                leftArrow = loadImage("left.png");
            if(rightArrow == null)
                rightArrow = loadImage("right.png");
        }
        catch(Exception e)
        {
            errorText = (new StringBuffer()).append("LG ").append(e.getMessage()).toString();
            System.out.println((new StringBuffer()).append("RacerGame: loadGfx() Error - ").append(e).toString());
        }
        gfxLoaded = true;
    }

    public static final boolean isRaceState()
    {
        return state == 12;
    }

    // Reads the resource index: entry count, part size, then name, size, part and offset per entry
    public static void loadResources(String name)
    {
        try
        {
            // The index is the resource named name plus "hd"; the part files it refers to are name
            // plus a part number, opened later by openResource, readBytes and readByte.
            InputStream header = name.getClass().getResourceAsStream((new StringBuffer()).append("/").append(name).append("hd").toString());
            if(header != null)
            {
                resourcePrefix = name;
                // The entry count comes first because it sizes the four arrays.
                resourceCount = readInt(header);
                partSize = readInt(header);
                resourceNames = new String[resourceCount];
                resourceSizes = new int[resourceCount];
                resourceParts = new short[resourceCount];
                resourceOffsets = new int[resourceCount];
                for(int i = 0; i < resourceCount; i++)
                {
                    resourceNames[i] = readLine(header);
                    resourceSizes[i] = readInt(header);
                    resourceParts[i] = (short)readInt(header);
                    resourceOffsets[i] = readInt(header);
                }

                header.close();
            } else
            {
                System.out.println("WTF");
            }
            System.gc();
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("Myresource: Header load : ").append(e).toString());
        }
    }

    /**
     * Reads decimal digits up to byte 13 and skips one more byte, as in a CR LF line end; "42"
     * followed by those two bytes gives 42.
     */
    private static int readInt(InputStream stream)
        throws Exception
    {
        int value = 0;
        int read;
        do
        {
            read = stream.read();
            if(read != 13)
                value = value * 10 + read - 48;
        } while(read != 13);
        stream.read();
        return value;
    }

    /**
     * Same framing as readInt, collecting the bytes as characters.
     */
    private static String readLine(InputStream stream)
        throws Exception
    {
        String line = "";
        int read;
        do
        {
            read = stream.read();
            if(read != 13)
                line = (new StringBuffer()).append(line).append((char)read).toString();
        } while(read != 13);
        stream.read();
        return line;
    }

    /**
     * Linear search over the index; -1 when the name is absent, which openResource turns into an
     * exception.
     */
    public static int findResource(String name)
    {
        for(int i = 0; i < resourceCount; i++)
            if(resourceNames[i] != null && name.equals(resourceNames[i]))
                return i;

        return -1;
    }

    /**
     * Returns the whole entry, or null when it is missing, cannot be allocated or runs into an
     * absent part file. lastImageLength is set to the entry size for loadImage.
     */
    public static byte[] readBytes(String name)
    {
        try
        {
            openResource(name);
            byte bs[];
            try
            {
                bs = new byte[resourceSizes[currentResource]];
            }
            catch(Throwable t)
            {
                // Catching Throwable also covers an OutOfMemoryError for a large entry.
                closeStream();
                return null;
            }
            lastImageLength = bs.length;
            int length = bs.length;
            int off = 0;
            while(length != 0) 
            {
                int read = resourceStream.read(bs, off, length);
                // A part file ending mid-entry continues at the start of the next numbered part,
                // filling the same buffer from off.
                if(read == -1 || read == 0)
                {
                    closeStream();
                    currentPart++;
                    resourceStream = resourceNames.getClass().getResourceAsStream((new StringBuffer()).append("/").append(resourcePrefix).append(currentPart).toString());
                    if(resourceStream == null)
                        return null;
                    bytesRead = 0;
                } else
                {
                    length -= read;
                    bytesRead += read;
                    off += read;
                }
            }
            closeStream();
            System.gc();
            return bs;
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("readByteArray:").append(e).append(" ").append(name).toString());
        }
        return null;
    }

    /**
     * Reads the entry as size / 2 shorts through readByte, which crosses part files by counting
     * bytes against partSize.
     */
    public static short[] readShorts(String name)
    {
        try
        {
            openResource(name);
            short ss[] = new short[resourceSizes[currentResource] >> 1];
            for(int i = 0; i < ss.length; i++)
                ss[i] = readShort();

            closeStream();
            return ss;
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("readShortArray:").append(e).toString());
        }
        return null;
    }

    private static void openResource(String name)
        throws Exception
    {
        // A stream that a failed read left open is closed before the next one is opened.
        closeStream();
        currentResource = findResource(name);
        if(currentResource == -1)
            throw new Exception("File Not Found");
        currentPart = resourceParts[currentResource];
        resourceStream = name.getClass().getResourceAsStream((new StringBuffer()).append("/").append(resourcePrefix).append(currentPart).toString());
        if(resourceStream != null)
        {
            // Skips to the entry's offset one byte at a time.
            for(int i = 0; i < resourceOffsets[currentResource]; i++)
                resourceStream.read();

            // bytesRead counts from the part's start, so readByte's partSize check is a position
            // in the part; with offset 100 and partSize 1000, the part changes after 900 bytes.
            bytesRead = resourceOffsets[currentResource];
        }
    }

    private static byte readByte()
        throws Exception
    {
        // Once partSize bytes of the current part are read, the next part is opened and the read
        // repeats there.
        if(bytesRead != partSize)
        {
            bytesRead++;
            return (byte)resourceStream.read();
        }
        closeStream();
        try
        {
            currentPart++;
            resourceStream = resourceNames.getClass().getResourceAsStream((new StringBuffer()).append("/").append(resourcePrefix).append(currentPart).toString());
            bytesRead = 0;
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("getByteFromStream:").append(e).toString());
        }
        return readByte();
    }

    private static short readShort()
        throws Exception
    {
        // Java evaluates the left read first, so the first byte is the low one: bytes 0x34 then
        // 0x12 give 0x1234.
        return (short)(readByte() & 0xff | readByte() << 8 & 0xff00);
    }

    private static void closeStream()
        throws Exception
    {
        if(resourceStream != null)
        {
            resourceStream.close();
            resourceStream = null;
        }
    }

    /**
     * Decodes the entry's bytes as an image; any exception, including one from a missing entry,
     * gives null and a message in errorText.
     */
    public static Image loadImage(String name)
    {
        try
        {
            // lastImageLength is read after readBytes has set it for this entry.
            return Image.createImage(readBytes(name), 0, lastImageLength);
        }
        catch(Exception e)
        {
            errorText = (new StringBuffer()).append("CI ").append(name).append(" ").append(e).toString();
            System.out.println((new StringBuffer()).append("Ups ").append(name).append(" ").append(e).toString());
        }
        return null;
    }

    /**
     * Set after the first language choice so that later choices return to options.
     */
    private static boolean menuStarted;
    private static int softKeyHeight;
    private static int softKeyTop;
    private static int progressBarY;
    private static int progressBarHeight;
    private static Image menuBackground;
    private static Image logoImage;
    private static Image lockIcon;
    private static Image popupLeftImage;
    private static Image popupRightImage;
    private static Image speedometerImages[];
    private static Image speedFillImage;
    private static Image cockpitNumbers;
    private static Image resultImage;
    private static Image thePitImage;
    private static Image markerImage;
    private static Image menuOverlay;
    private static Image flagImage;
    private static Image upArrow;
    private static Image downArrow;
    private static Image leftArrow;
    private static Image rightArrow;
    public static TextRenderer textRenderer = new TextRenderer();
    public static int language = -1;
    private static int rowGap = 2;
    /**
     * Text ids of the current list; each goTo method replaces it and the cursors index into it.
     */
    private static byte menuItems[];
    private static int footerY;
    private static byte trackIndex;
    private static byte recordsTrack;
    private static byte previewTrack = -1;
    private static byte pauseCursor;
    private static byte menuCursor = 1;
    private static byte subMenuCursor;
    private static int popupScroll;
    public static int textY;
    private static String popupText;
    /**
     * Current screen: 1 start, 2 logo, 3 language list, 4 splash, 5 prompt, 6 exit, 7 quit race,
     * 11 loading, 12 race, 13 pause, 14 race results, 21 to 31 menu pages.
     */
    private static byte state = 1;
    /**
     * 0, 1 or 2 from main-menu items 2, 3 and 81; -1 while name entry was opened from options.
     */
    public static byte mode;
    public static long pauseStartTime;
    /**
     * paint derives secondsElapsed from paintTime minus clockStart.
     */
    private static long clockStart;
    private static long paintTime;
    private static int secondsElapsed;
    private static int paintOffset;
    private static int prevSecond;
    private static int loadTotal = 0;
    private static int loadedCount = 0;
    /**
     * Progress-bar step in 1/128 px per loaded part.
     */
    private static int loadStep;
    private static SceneView sceneView;
    /**
     * Position-bar values, set for each race in startRace.
     */
    private static int barScale;
    private static int barHeight;
    private static int barTop;
    private static int barMid;
    private static Image lightsImage;
    private static Image lampImage;
    private static int lightsScroll = 1;
    private static int lastLap = 1;
    private static int currentLap;
    private static int messageTimer = 30;
    private static int shownSpeed;
    private static int lapTime;
    private static int raceTime;
    private static int rivalLapTime;
    private static int resultTime;
    private static String resultName;
    private static boolean lapMessageShown = false;
    private static boolean lapRecordPending = false;
    /**
     * Resized by resetLapData to lapCount + 1.
     */
    private static int lapTimes[] = new int[4];
    /**
     * Lap time to beat for the lap message; drawRaceResults replaces it with the rival's time in
     * vs mode.
     */
    private static int bestTime;
    /**
     * Six rows of name id and time, filled by computeRanks.
     */
    private static int rankTable[][] = new int[6][2];
    private static boolean blinkOn = false;
    /**
     * Set once a loading page has been drawn, so drawLoadingStart afterwards repaints only the
     * footer.
     */
    private static boolean pageDrawn = false;
    private static boolean loadScreenDirty = false;
    private static short helpLineStarts[];
    private static short helpLineLengths[];
    private static int helpLineCount;
    private static int helpScroll;
    private static int helpPageSize;
    private static long frameStartTime = System.currentTimeMillis();
    private static long frameEndTime;
    private static int frameCounter = 0;
    private static int fps = 0;
    private static int frameTimeMs = 0;
    private static boolean debugOverlay = false;
    private static String errorText = "E:!";
    private static int debugTimer = 120;
    private static int promptTop;
    private static int promptBottom;
    private static byte noState;
    private static byte yesState;
    public static final int carColors[] = {
        4748747, 5165370, 14865709, 14105559, 3303643
    };
    /**
     * Shared mm:ss.hh buffer written by setTimeDisplay; positions 2 and 5 stay as separators.
     */
    private static char timeText[] = {
        '0', '0', ':', '0', '0', '.', '0', '0'
    };
    private static final char emptyTimeText[] = {
        '-', '-', ':', '-', '-', '.', '-', '-'
    };
    private static final int lampOffsets[] = {
        14, 3, 17, 28
    };
    /**
     * Cleared by onPause and set by onResume; paint and update do nothing while it is false.
     */
    public static boolean running = true;
    /**
     * Set by loadImages and cleared by updateLoading.
     */
    private static boolean gfxLoaded;
    private static String resourceNames[];
    /**
     * Base name of the index and part files, from loadResources.
     */
    private static String resourcePrefix;
    private static int resourceSizes[];
    private static short resourceParts[];
    private static int resourceOffsets[];
    private static int resourceCount;
    private static InputStream resourceStream;
    /**
     * Position within the current part file, compared with partSize by readByte.
     */
    private static int bytesRead;
    private static int currentResource;
    private static int currentPart;
    private static int partSize;
    /**
     * Size of the entry last read by readBytes, used by loadImage.
     */
    private static int lastImageLength;
}
