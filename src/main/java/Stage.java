/**
 * Stage tick counter, reset to 0 when the main menu is entered.
 */
final class Stage {
    /**
     * Static, so the whole game shares one count.
     */
    static int tick;
}
