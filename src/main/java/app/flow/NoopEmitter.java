package app.flow;

abstract class NoopEmitter {
    /**
     * Accepts any emitter, including null, with no checks or side effects.
     */
    public static void ensureNotEmitting(SuspendingEmitter emitter) {
        // Intentionally does nothing
    }
}
