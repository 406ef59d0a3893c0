/*
 * Runs a collector against an emitter after the emit check. It returns the suspension marker
 * unchanged when collection suspends, and the unit value otherwise.
 */
package app.flow;

import coroutine.Continuation;
import intrinsics.SuspendIntrinsics;
import lang.UnitValue;

abstract class EmitHelper {
    public static Object emitAndCollect(SuspendingEmitter emitter, SuspendingCollector collector, Continuation x) {
        FlowKt.requireEmit(emitter);
        Object state = collector.collect(emitter, x);
        if (state == SuspendIntrinsics.suspendedMarker()) {
            return state;
        }
        return UnitValue.INSTANCE;
    }
}
