package app.history;

/**
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
public class HistoryException extends Exception {
    /**
     * Constructs a new {@code Exception} that includes the current stack trace.
     */
    public HistoryException(String s) {
        super(s);
    }
}
