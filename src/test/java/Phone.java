import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The suite started in MicroEmulator in this JVM, its keys pressed as a player would, its state
 * read through the MIDlet's own class loader.
 */
public class Phone
{
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int SELECT = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    private final Object midlet;
    private final ClassLoader loader;
    private final DisplayAccess display;

    private Phone(String... args) throws Exception
    {
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        long end = System.currentTimeMillis() + 20000;
        while(MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null)
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Starts the suite with its RecordStores in memory.
     */
    public static Phone start() throws Exception
    {
        return new Phone("--rms", "memory", "target/racer.jar");
    }

    /**
     * Starts the suite with its RecordStores in files under user.home, kept between starts.
     */
    public static Phone startKeepingRecords() throws Exception
    {
        return new Phone("--rms", "file", "target/racer.jar");
    }

    public Object get(String className, String field) throws Exception
    {
        return field(className, field).get(null);
    }

    public int getInt(String className, String field) throws Exception
    {
        return ((Number)get(className, field)).intValue();
    }

    public void set(String className, String field, Object value) throws Exception
    {
        field(className, field).set(null, value);
    }

    public Object call(String className, String method, Object... args) throws Exception
    {
        for(Method m : loader.loadClass(className).getDeclaredMethods())
            if(m.getName().equals(method) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(method);
    }

    /**
     * Calls a method of RacerGame.textRenderer.
     */
    public Object text(String method, Object... args) throws Exception
    {
        Object renderer = get("RacerGame", "textRenderer");
        for(Method m : renderer.getClass().getMethods())
            if(m.getName().equals(method) && m.getParameterTypes().length == args.length)
                return m.invoke(renderer, args);
        throw new NoSuchMethodException(method);
    }

    private Field field(String className, String name) throws Exception
    {
        Field f = loader.loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public int state() throws Exception
    {
        return getInt("RacerGame", "state");
    }

    public void press(int key) throws Exception
    {
        display.keyPressed(key);
        Thread.sleep(90);
        display.keyReleased(key);
        Thread.sleep(90);
    }

    public void press(int key, int times) throws Exception
    {
        for(int i = 0; i < times; i++)
            press(key);
    }

    public void hold(int key)
    {
        display.keyPressed(key);
    }

    public void release(int key)
    {
        display.keyReleased(key);
    }

    public void waitFor(int state, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while(state() != state)
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("state " + state() + " where " + state + " was awaited");
            Thread.sleep(20);
        }
    }

    /**
     * From the logo through the language list (picking the language down times below English) and
     * the title screen to the main menu.
     */
    public void toMainMenu(int down) throws Exception
    {
        waitFor(3, 15000);
        press(DOWN, down);
        press(SELECT);
        waitFor(4, 5000);
        Thread.sleep(3200);
        press(SELECT);
        waitFor(21, 5000);
    }

    public void pauseApp()
    {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    public void resumeApp() throws Exception
    {
        MIDletBridge.getMIDletAccess().startApp();
    }

    /**
     * Paints the screen as the host does when the MIDlet comes back into view.
     */
    public Image repaint()
    {
        Image screen = Image.createImage(176, 220);
        display.paint(screen.getGraphics());
        return screen;
    }

    /**
     * Waits up to ms for the MIDlet to leave; true if it has.
     */
    public boolean left(long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while(MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /**
     * Ends the frame loop, as state 6 does, and waits for the MIDlet to leave.
     */
    public void stop() throws Exception
    {
        set("InputManager", "running", false);
        left(5000);
    }
}
