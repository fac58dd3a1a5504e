/*
 * Gets the display once and, on the first startApp, creates the main screen, makes it current and
 * starts it; later startApp calls only make the same screen current again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNYN2 extends MIDlet {
    public static GloftNYN2 instance = null;

    public static MainScreen mainScreen = null;
    public static Display display = null;

    public GloftNYN2() {
        System.gc();
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // The null check keeps MainScreen.start from running again when the app resumes.
        if (mainScreen == null) {
            mainScreen = new MainScreen();
            display.setCurrent(mainScreen);
            MainScreen.start();
        } else {
            display.setCurrent(mainScreen);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (mainScreen != null) {
            mainScreen = null;
        }
        notifyDestroyed();
    }


}
