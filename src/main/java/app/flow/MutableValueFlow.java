/*
 * A flow that can be both collected and emitted into, with a current value that can be read and
 * written.
 */
package app.flow;

public interface MutableValueFlow extends SuspendingCollector, SuspendingEmitter {
    Object getValue();
    void setValue(Object value);
}
