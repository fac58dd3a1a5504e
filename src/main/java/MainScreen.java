import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas, full screen at 240 x 320. Its loop thread repaints frame after frame, paint
 * runs CameraController's state machine, and key events become GameState's key bits.
 */
public final class MainScreen extends Canvas implements Runnable {

    public MainScreen() {
        setFullScreenMode(true);
    }

    // The game starts at the splash, state 2, whose phase 0 runs on the first frame.
    public static void start() {
        GameState.currentState = 2;
        GameState.stateInitPending = true;
        new Thread(GloftNYN2.mainScreen).start();
    }

    // One frame: repaint, wait for it, then sleep out the rest of frameDuration. The loop ends when
    // the MIDlet drops this screen, or when the main menu's exit prompt sets quitRequested: then
    // the MIDlet closes.
    public void run() {
        while (GloftNYN2.mainScreen == this) {
            long frameStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            if (GameState.quitRequested != 0) {
                GloftNYN2.instance.destroyApp(true);
                return;
            }
            long rest = GameState.frameDuration - (System.currentTimeMillis() - frameStart);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    protected void paint(Graphics g) {
        CameraController.paint(g);
    }

    // The phone took the display (a call): in the game, the screen pair and the soft keys are kept,
    // the sound stops, and screen 31 waits for 5 or fire, which puts them back.
    protected void hideNotify() {
        if (GameState.currentState == 4 && GameState.stateVars[0] != 31) {
            GameState.savedScreen = GameState.stateVars[0];
            GameState.savedPrevScreen = GameState.stateVars[1];
            GameState.savedRightSoftKey = GameState.rightSoftKey;
            GameState.savedLeftSoftKey = GameState.leftSoftKey;
            GameState.stopSound();
            ScreenRenderer.setScreen(31);
            GameState.fullRedraw = true;
        }
    }

    protected void keyPressed(int keyCode) {
        GameState.keyPressed(keyCode, gameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        GameState.keyReleased(keyCode, gameAction(keyCode));
    }

    // Keys with no game action (the soft keys on some phones throw here) give 0.
    private int gameAction(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }
}
