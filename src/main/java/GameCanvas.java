/*
 * Runs a full-screen canvas whose worker thread steps a small phase machine, passes the latest key
 * as an action code to Device.handleKey, and repaints through Device.paint until handleKey returns
 * true, then shows again the canvas given at launch. All state is static, shared between the key
 * callback, the worker thread and paint. launch must come first, because it stores the MIDlet and
 * the previous canvas that the constructor's showCurrent and the later finish use. initGame
 * instead builds a bare instance with no thread or key setup.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static String loadingMessage = "Loading...";
    static int phase = 0;
    static Graphics graphics;
    public static GameCanvas instance;
    static MIDlet midlet;
    static Canvas previousCanvas;
    static int runState = 0;
    public static int pendingKey = 0;
    static boolean initialized = false;
    static boolean active = false;
    static boolean showLoading = true;
    public static int loadingProgress = 0;
    public static Thread thread;
    static boolean started = false;
    static boolean threaded = true;
    static boolean done;
    /**
     * 99999 matches no key until initKeyCodes replaces these with negative codes; mapKeyCode tests
     * them before its own switch.
     */
    public static int softKeyLeftCode = 99999;
    public static int softKeyRightCode = 99999;
    public static int actionKeyACode = 99999;
    public static int actionKeyBCode = 99999;
    public static int leftKeyCode = 99999;
    public static int rightKeyCode = 99999;
    public static int fireKeyCode = 99999;

    // Bare instance without the worker thread or key setup
    private GameCanvas(int unused) {
    }

    /**
     * Clears active as a side effect once runState is 0, so showCurrent will no longer make this
     * canvas current.
     */
    public static boolean isStopped() {
        if (runState == 0) {
            active = false;
            return true;
        }
        return false;
    }

    /**
     * Builds the bare instance and inits the engine only once; repeated calls just poll
     * Device.isLoaded.
     */
    public static boolean initGame(MIDlet app) {
        if (!started) {
            if (instance == null) {
                instance = new GameCanvas(0);
            }
            // initialized is shared with setupCanvas, so Device.init runs once whichever entry
            // point is used first.
            if (!initialized) {
                Device.init(app, instance, 240, 320);
                initialized = true;
            }
            started = true;
        }
        return Device.isLoaded();
    }

    public static void launch(MIDlet app, Runnable canvas) {
        setupCanvas(app, (Canvas) canvas);
    }

    /**
     * Device.init receives the previous canvas here rather than this one.
     */
    private static void setupCanvas(MIDlet app, Canvas canvas) {
        midlet = app;
        previousCanvas = canvas;
        if (!showLoading) {
            Device.setLoadingInfo(loadingMessage, loadingProgress);
        }
        if (!initialized) {
            Device.init(midlet, previousCanvas, 240, 320);
            initialized = true;
        }
        // Constructing the canvas starts the worker thread at once, so midlet and previousCanvas
        // must already be set above.
        instance = new GameCanvas();
    }


    public GameCanvas() {
        begin(true);
        initKeyCodes();
    }

    /**
     * runState 1 keeps run looping; instance and active are set before showCurrent, which only
     * acts when threaded and active are both true.
     */
    private void begin(boolean useThread) {
        setFullScreenMode(true);
        threaded = useThread;
        runState = 1;
        instance = this;
        active = true;
        Device.setLoadingInfo(loadingMessage, loadingProgress);
        showCurrent();
        if (useThread) {
            thread = new Thread(this);
            thread.start();
        }
    }

    private static boolean showCurrent() {
        if (!threaded) return false;
        if (instance == null) return false;
        if (active) {
            Display.getDisplay(midlet).setCurrent(instance);
            return true;
        }
        return false;
    }

    public final void run()
    {
        try
        {
            System.gc();
            while (runState != 0)
            {
                step();
                // Checking again after step skips the repaint on the final step and goes straight
                // to finish.
                if (runState == 0) {
                    break;
                }
                instance.repaint();
                instance.serviceRepaints();
            }

            finish();
            System.gc();

        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Hands the display back to the previousCanvas stored by setupCanvas and drops the references
     * to this canvas and its thread.
     */
    private static void finish() {
        if (showLoading) {
            Device.setLoadingInfo(loadingMessage, loadingProgress);
        }
        instance = null;
        pendingKey = 0;
        thread = null;
        active = false;
        System.gc();
        Display.getDisplay(midlet).setCurrent(previousCanvas);
    }

    private static void step() {
        if (runState == 0) {
            return;
        }
        // Phase 0 only lasts one step and moves to 2, so Device.handleKey first runs on the step
        // after start.
        switch (phase) {
            case 0:
                phase = 2;
                break;
            case 2:
                int action = 0;
                // Raw digit codes 3, 5, 6, 7 and 9 fold into the same action codes as the mapped
                // keys, so Device.handleKey only sees 21, 23, 24, 25, 26, 32 or 0.
                switch (pendingKey) {
                    case 9:
                    case 32:
                        action = 32;
                        break;
                    case 7:
                    case 24:
                        action = 24;
                        break;
                    case 5:
                    case 23:
                        action = 23;
                        break;
                    case 3:
                    case 21:
                        action = 21;
                        break;
                    case 6:
                    case 25:
                        action = 25;
                        break;
                    case 26:
                        action = 26;
                        break;
                }
                done = Device.handleKey(action);
                break;
            default:
                break;
        }
        // keyPressed only overwrites pendingKey, so only the last key pressed between two steps
        // reaches handleKey, and clearing it here means it is used once.
        pendingKey = 0;
        // Without the worker thread, paint is called directly with the Graphics last captured by
        // paint.
        if (!threaded) {
            instance.paint(graphics);
        }
        if (done) {
            runState = 0;
        }
    }

    public final void paint(Graphics g)
    {
        // Keeps g for the unthreaded path in step; nothing is drawn until phase reaches 2.
        graphics = g;
        switch (phase) {
            case 2:
            {
                Device.paint(g);
                break;
            }
            default:
                // nothing to do
        }
    }

    protected final void keyPressed(int keyCode) {
        pendingKey = mapKeyCode(keyCode);
    }

    /**
     * Configured codes are tested before the raw switch; with swapSoftKeys false, -6 matches
     * softKeyLeftCode and gives 26, with it true it gives 25. Digits 0 to 9 become 1 to 10, star
     * and hash give 11, and anything else gives 0.
     */
    private static int mapKeyCode(int keyCode) {
        if (keyCode == actionKeyACode) return 21;
        if (keyCode == actionKeyBCode) return 32;
        if (keyCode == leftKeyCode) return 23;
        if (keyCode == rightKeyCode) return 24;
        if (keyCode == fireKeyCode) return 25;
        if (keyCode == softKeyLeftCode) {
            if (!GameConfig.swapSoftKeys) return 26;
            return 25;
        }
        if (keyCode == softKeyRightCode) {
            if (!GameConfig.swapSoftKeys) return 25;
            return 26;
        }

        // Handle standard key codes
        switch (keyCode) {
            case -1:
                return 21;
            case -2:
                return 32;
            case -3:
                return 23;
            case -4:
                return 24;
            case -5:
                return 25;
            case -7:
                if (!GameConfig.swapSoftKeys) return 25;
                return 26;
            case -6:
                if (!GameConfig.swapSoftKeys) return 26;
                return 25;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            case 48:
                return 1;
            case 42:
            case 35:
                return 11;
        }
        return 0;
    }

    private static void initKeyCodes() {
        actionKeyACode = -1;
        actionKeyBCode = -2;
        leftKeyCode = -3;
        rightKeyCode = -4;
        fireKeyCode = -5;
        softKeyRightCode = -7;
        softKeyLeftCode = -6;
    }

    public final void pointerPressed(int x, int y) {
        Device.pointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        Device.pointerReleased(x, y);
    }

    public final void pointerDragged(int x, int y) {
        Device.pointerDragged(x, y);
    }

    public static final int getProgress() {
        return Device.getProgress();
    }
}
