/**
 * Debug log: one line per message on standard output.
 */
final class Log {
    /**
     * Each call prints one line to standard output.
     */
    static void print(String s) {
        System.out.println(s);
    }
}
