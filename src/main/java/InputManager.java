/*
 * Runs the game's frame loop on its own thread and gathers keys, sound and vibration for the rest
 * of the game. Each pass of run measures the frame time, hands over the keys pressed since the
 * last pass, calls game.update, paints synchronously, then sleeps out the rest of a 60 ms frame.
 * Key events arrive on the system's thread and set bits under the class lock; run moves them into
 * pressedKeys once per pass, so isPressed reports a press for one update. The static methods reach
 * the single canvas that the constructor stores, so init and vibrate depend on that constructor
 * having run. Clearing running ends the loop, which then calls app.exit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The full-screen canvas: the frame loop, the keys, sound and vibration.
 */
public class InputManager extends Canvas implements Runnable
{
    /**
     * Bits of the key masks; one key sets several bits, so menus test upKey or fireKey while the
     * race tests accelKey or brakeKey from the same press.
     */
    public static final int upKey = 1;
    public static final int downKey = 2;
    public static final int leftKey = 4;
    public static final int rightKey = 8;
    public static final int fireKey = 16;
    public static final int backKey = 32;
    public static final int leftSoftKey = 64;
    public static final int rightSoftKey = 128;
    public static final int accelKey = 256;
    public static final int brakeKey = 512;
    public static final int steerLeftKey = 1024;
    public static final int steerRightKey = 2048;
    public static final int cameraKey = 4096;
    public static final int pauseKey = 8192;
    public static final int soundKey = 16384;
    public static final int debugKey = 32768;
    /**
     * Set by every key, mapped or not.
     */
    public static final int anyKey = 65536;
    private static final int FRAME_MS = 60;
    // Tones of the six sounds: title, podium finish, finish off the podium, menu select, green
    // light, light tick. MIDI notes and lengths in ms.
    private static final int soundNotes[] = {
        72, 79, 55, 76, 84, 72
    };
    private static final int soundLengths[] = {
        400, 600, 600, 60, 500, 150
    };
    /**
     * Cleared by destroyApp; the loop finishes its current pass before it stops.
     */
    public static boolean running = true;
    /**
     * Lets showNotify resume the game only after a hide has been seen, not on the first showing.
     */
    public static boolean interrupted;
    /**
     * The time since the previous update less the time between the last two paints, which
     * RacerGame adds itself through its paintOffset, so that the two together run with real time.
     */
    public static int frameTime;
    private static InputManager canvas;
    private static boolean ready;
    private static boolean muted;
    private static int newKeys;
    private static int pressedKeys;
    private static int heldKeys;
    private static long lastUpdate;
    private static long lastPaint;
    private static int paintInterval;
    private final App app;
    private final Display display;
    private final RacerGame game;

    public InputManager(App app, Display display, RacerGame game)
    {
        this.app = app;
        this.display = display;
        this.game = game;
        canvas = this;
        display.setCurrent(this);
    }

    public void run()
    {
        reset();
        while(running)
        {
            long start = System.currentTimeMillis();
            synchronized(InputManager.class)
            {
                // For example, if this pass starts 70 ms after the last and the last two paints
                // were 65 ms apart, frameTime is 5, and RacerGame adds the 65 itself.
                frameTime = (int)(start - lastUpdate) - paintInterval;
                lastUpdate = start;
                // Swapping under the lock means a key pressed between passes is reported once,
                // neither lost nor counted twice.
                pressedKeys = newKeys;
                newKeys = 0;
            }
            game.update();
            repaint();
            // Blocks until paint has run, so paintInterval is up to date before the next pass
            // reads it.
            serviceRepaints();
            // If update and paint took 45 ms the thread sleeps 15; if they took 58 or more it
            // still sleeps 5, so the event thread gets time.
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 5 ? wait : 5);
            }
            catch(InterruptedException e)
            {
            }
        }
        app.exit();
    }

    protected void paint(Graphics g)
    {
        long now = System.currentTimeMillis();
        paintInterval = (int)(now - lastPaint);
        lastPaint = now;
        game.paint(g);
    }

    /**
     * Readies the canvas: full screen, no keys.
     */
    public static void init()
    {
        // Needs the constructor to have set canvas.
        canvas.setFullScreenMode(true);
        clearKeys();
    }

    /**
     * From now on keys are taken and sounds play.
     */
    public static void start()
    {
        ready = true;
    }

    /**
     * Forgets the keys and restarts the frame measure, for a pause and the resume after it.
     */
    public static synchronized void reset()
    {
        clearKeys();
        // Restarting both stamps keeps the first frame after a pause from counting the whole pause
        // as frame time.
        lastUpdate = lastPaint = System.currentTimeMillis();
        paintInterval = 0;
    }

    public static synchronized void clearKeys()
    {
        newKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    public static boolean isPressed(int mask)
    {
        return (pressedKeys & mask) != 0;
    }

    public static boolean isHeld(int mask)
    {
        return (heldKeys & mask) != 0;
    }

    protected void keyPressed(int keyCode)
    {
        // Presses before start are dropped; releases are still taken, so held bits are cleared.
        if(!ready)
            return;
        int mask = keyMask(keyCode);
        synchronized(InputManager.class)
        {
            newKeys |= mask;
            heldKeys |= mask;
        }
    }

    protected void keyReleased(int keyCode)
    {
        int mask = keyMask(keyCode);
        synchronized(InputManager.class)
        {
            heldKeys &= ~mask;
        }
    }

    private int keyMask(int keyCode)
    {
        int action = 0;
        switch(keyCode)
        {
        case KEY_NUM0:
            return anyKey | cameraKey;

        case KEY_POUND:
            return anyKey | soundKey;

        case KEY_STAR:
            return anyKey | debugKey;

        // Taken as the left and right soft keys; each also acts as back or fire and as pause.
        case -6:
            return anyKey | leftSoftKey | backKey | pauseKey;

        case -7:
            return anyKey | rightSoftKey | fireKey | pauseKey;

        // The number keys give directions directly rather than through getGameAction.
        case KEY_NUM2:
            action = UP;
            break;

        case KEY_NUM8:
            action = DOWN;
            break;

        case KEY_NUM4:
            action = LEFT;
            break;

        case KEY_NUM6:
            action = RIGHT;
            break;

        case KEY_NUM5:
            action = FIRE;
            break;

        default:
            try
            {
                // For a code that is not a valid key, getGameAction throws; action stays 0 and
                // only anyKey is returned.
                action = getGameAction(keyCode);
            }
            catch(IllegalArgumentException e)
            {
            }
            break;
        }
        switch(action)
        {
        case UP:
            return anyKey | upKey | accelKey;

        case DOWN:
            return anyKey | downKey | brakeKey;

        case LEFT:
            return anyKey | leftKey | steerLeftKey;

        case RIGHT:
            return anyKey | rightKey | steerRightKey;

        case FIRE:
            return anyKey | fireKey;
        }
        return anyKey;
    }

    protected void hideNotify()
    {
        interrupted = true;
        game.onPause();
    }

    protected void showNotify()
    {
        if(interrupted)
            game.onResume();
    }

    public static void setMuted(boolean mute)
    {
        muted = mute;
    }

    public static void playSound(int sound)
    {
        if(muted || !ready)
            return;
        try
        {
            // Plays the note at volume 80 of 0 to 100; any failure is swallowed below.
            Manager.playTone(soundNotes[sound], soundLengths[sound], 80);
        }
        catch(Throwable t)
        {
            // A phone or machine with no audio device plays nothing.
        }
    }

    /**
     * A knock in the race: vibrates the phone while vibration is on.
     */
    public static void vibrate(int ms)
    {
        // Before the constructor has run there is no display, so nothing vibrates.
        if(GameData.vibration == 1 && canvas != null)
            canvas.display.vibrate(ms);
    }
}
