/*
 * Runs the MIDlet lifecycle. The constructor loads the resource pack and image cache, and the
 * first startApp creates GameView and starts its loop. The static state (0 new, 1 running, 2
 * paused, 3 ending) is shared with GameView, which stops looping and painting at 3. pauseApp and
 * destroyApp move the state and notify MainMenu or clear EffectQueue.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    private Display display;
    private GameView gameView;
    static int state = 0;
    static String version;
    static MainMidlet instance;

    public MainMidlet() {
        instance = this;
        // Must load before ImageCache and any drawing, since both read resources through IconBank.
        IconBank.load("/res.dat");
        ImageCache.init();
        version = getAppProperty("MIDlet-Version");
        // Falls back when the application descriptor has no version property.
        if (version == null) version = "1.0.0";
        BaseCanvas.linkUrl = getAppProperty("gmg_url");
    }

    public void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (state == 0) {
            IconBank.loadCount++;
            gameView = new GameView();
            state = 1;
            display.setCurrent(gameView);
            // The first call only spawns the loop thread and returns.
            gameView.run();
        } else {
            if (state == 2) {
                state = 1;
            }
            if (display.getCurrent() != gameView) {
                display.setCurrent(gameView);
                gameView.run();
            }
        }
    }

    public void pauseApp() {
        if (state == 1) {
            state = 2;
            MainMenu.setPaused(true);
        }
    }

    public void destroyApp(boolean unconditional) {
        EffectQueue.clear();
        // State 3 ends GameView's loop and stops paint from drawing.
        state = 3;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
