/*
 * Wraps a block in a BlockCollector so it can be used as a collector.
 */
package app.flow;

import functions.TwoArgFunction;

abstract class FlowBuilders {
    public static SuspendingCollector create(TwoArgFunction block) {
        return new BlockCollector(block);
    }
}
