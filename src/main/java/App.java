import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start reads the resource pack, creates the canvas and the game and sets the
 * frame loop going; later starts resume the game, and a pause pauses it.
 */
public class App extends MIDlet
{
    public static String versionText = "";
    public static String infoText = "";
    private RacerGame game;

    protected void startApp()
    {
        if(game != null)
        {
            game.onResume();
            return;
        }
        versionText = (new StringBuffer()).append("v").append(getAppProperty("MIDlet-Version")).toString();
        infoText = getAppProperty("MIDlet-Vendor");
        RacerGame.loadResources("res");
        game = new RacerGame();
        new Thread(new InputManager(this, Display.getDisplay(this), game)).start();
    }

    protected void pauseApp()
    {
        if(game != null)
            game.onPause();
    }

    protected void destroyApp(boolean unconditional)
    {
        InputManager.running = false;
    }

    /**
     * Called by the frame loop once it has ended.
     */
    public void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
