/*
 * Adapts a two-argument block into a collector: the block runs with the emitter and the
 * continuation, and the result is the suspension marker if the block suspended, or the unit value
 * otherwise.
 */
package app.flow;

import coroutine.Continuation;
import functions.TwoArgFunction;
import intrinsics.SuspendIntrinsics;
import lang.UnitValue;

final class BlockCollector extends AbstractCollector {
    private final TwoArgFunction block;

    public BlockCollector(TwoArgFunction block) {
        this.block = block;
    }

    @Override
    public Object doCollect(SuspendingEmitter emitter, Continuation x) {
        Object state = this.block.invoke(emitter, x);
        if (state == SuspendIntrinsics.suspendedMarker()) {
            return state;
        }
        return UnitValue.INSTANCE;
    }
}
