/*
 * Stand-in for the in-game promotion module: the maker's "extra" and "bonus" pages that advertise
 * its other games. That module is an ad service and is not rebuilt here. This stand-in answers as a
 * module whose entries are present, so that the menu shows them and their states run; its page is a
 * plain screen that ends on the back key. GameCanvas is the module's own canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Device {
    // Action codes as GameCanvas and CameraController hand them in: 26 is the back key.
    static final int KEY_BACK = 26;

    // The text shown while the page loads, and its progress from 0 to 100.
    static String loadingText = "";
    static int loadingProgress = 0;
    static boolean loaded = false;

    public static boolean isExtraEnabled() {
        return true;
    }

    public static boolean isBonusEnabled() {
        return true;
    }

    public static boolean hasExtraOption() {
        return true;
    }

    public static boolean hasModeOption() {
        return true;
    }

    // 0 shows the option's own label; 1 and 2 pick the module's other labels.
    public static int getModeOption() {
        return 0;
    }

    // The module is never registered with a promotion server here.
    public static boolean isRegistered() {
        return false;
    }

    // No promotion server is told of the game's events here.
    public static void sendEvent(String name, int value) {
    }

    public static void init(MIDlet midlet, Canvas canvas, int width, int height) {
        loaded = true;
        loadingProgress = 100;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static int getProgress() {
        return loadingProgress;
    }

    public static void setLoadingInfo(String text, int progress) {
        loadingText = text;
        loadingProgress = progress;
    }

    public static void showLoading(String text, int style) {
        loadingText = text;
        loaded = true;
    }

    // Returns true when the page ends.
    public static boolean handleKey(int key) {
        return key == KEY_BACK;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString(loaded ? "Extra" : loadingText, 120, 150, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Back", 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // The page has no touch areas.
    public static void pointerPressed(int x, int y) {
    }

    public static void pointerReleased(int x, int y) {
    }

    public static void pointerDragged(int x, int y) {
    }
}
