import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the full-screen canvas, loads the save and opens the splash; leaving writes
 * the save.
 */
public final class App extends MIDlet {

    // Size of the full-screen canvas; the screens centre their 240x320 layout in it.
    public static int screenWidth;
    public static int screenHeight;
    public static MidiPlayer music;
    private static App midlet;
    private Navigator navigator;

    protected void startApp() {
        // startApp comes again after a pause; the game is only set up the first time.
        if (navigator != null) {
            return;
        }
        // quit, getAttribute and openUrl all go through midlet, so it is set before anything else
        // can call them.
        midlet = this;
        navigator = new Navigator();
        Display.getDisplay(this).setCurrent(navigator);
        // The size is read once the canvas is current and in full-screen mode, so it is the
        // full-screen size.
        screenWidth = navigator.getWidth();
        screenHeight = navigator.getHeight();
        PicrossGame.initGame();
        music = new MidiPlayer();
        Navigator.goTo(0);
        // The tick loop starts last, after goTo(0) has given it a screen to run.
        new Thread(navigator).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Stops the tick loop, then writes the save.
        synchronized (navigator) {
            Navigator.current = null;
        }
        PicrossGame.closeStorage();
    }

    // Leaves the game, as Navigator.goTo(128) asks.
    public static void quit() {
        // This runs after goTo has called onLeave, and from inside a tick when the screen asked
        // for 128.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    // The JAD or manifest attribute, or null when it is not set.
    public static String getAttribute(String name) {
        return midlet.getAppProperty(name);
    }

    // 0 once the platform took the request, 1 when it cannot handle the URL.
    public static int openUrl(String url) {
        try {
            midlet.platformRequest(url);
            return 0;
        } catch (ConnectionNotFoundException e) {
            return 1;
        }
    }
}
