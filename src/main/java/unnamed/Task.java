package unnamed;

/**
 * A deferred UI callback: Display2.pendingTask holds one, and Formulas.runPendingTask runs it once.
 */
public interface Task {
    void execute();
}
