public final class GameConfig {
    // True on phones whose left and right soft keys are swapped: GameCanvas then trades their actions.
    public static boolean swapSoftKeys = false;
}
