/*
 * MIDlet entry point that stores the shared Display in a static field, used by ErrorReporter for
 * alerts, and shows a new MainScreen as soon as it is constructed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class main extends MIDlet {

    private MainScreen screen;
    static Display display;

    public main() {
        display = Display.getDisplay(this);
        screen = new MainScreen(this);
        display.setCurrent(screen);
        System.gc();
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

}
