// Prints which step of the game raised an exception, ahead of its stack trace.
final class ErrorReporter {
    static void report(Exception e, String where) {
        System.out.println("error in " + where + ": " + e);
    }
}
