/*
 * Public entry points for the flow helpers. Each method only forwards to a helper class, where the
 * behavior lives. requireEmit reaches NoopEmitter, whose check does nothing, so collectAndEmit
 * goes straight on to run the collector.
 */
package app.flow;

import coroutine.Continuation;
import functions.TwoArgFunction;

public abstract class FlowKt {

    public static SuspendingCollector flowFromBlock(TwoArgFunction block) {
        return FlowBuilders.create(block);
    }

    public static Object collectNow(SuspendingCollector collector, Continuation x) {
        return CollectImpl.collect(collector, x);
    }

    public static void requireEmit(SuspendingEmitter emitter) {
        NoopEmitter.ensureNotEmitting(emitter);
    }

    public static Object collectAndEmit(SuspendingEmitter emitter, SuspendingCollector collector, Continuation x) {
        return EmitHelper.emitAndCollect(emitter, collector, x);
    }

    public static SuspendingCollector buildFlow(SuspendingCollector collector, TwoArgFunction block) {
        return FlowBuildersImpl.build(collector, block);
    }
}
