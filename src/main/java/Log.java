/**
 * Debug log: one line per message on standard output.
 */
final class Log {
    static void print(String s) {
        System.out.println(s);
    }

    static void debug(String s) {
        print(s);
    }

    static void write(String s) {
        print(s);
    }

    static void logTrace(String s) {
        print(s);
    }
}
