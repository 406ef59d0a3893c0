/*
 * A source that pushes its values into the given emitter; callers compare the return value with
 * the suspension marker.
 */
package app.flow;

import coroutine.Continuation;

public interface SuspendingCollector {
    Object collect(SuspendingEmitter emitter, Continuation x);
}
