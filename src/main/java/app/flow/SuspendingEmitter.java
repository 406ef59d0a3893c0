/*
 * Receives one value at a time from a collector; the continuation lets the call suspend.
 */
package app.flow;

import coroutine.Continuation;

public interface SuspendingEmitter {
    Object emit(Object value, Continuation x);
}
