/*
 * Runs a one-time cancellation. cancel() marks the object canceled, then calls the registered
 * listener and, if one is present, an android CancellationSignal, both outside the lock. Every
 * shared field is guarded by this object's monitor. setOnCancelListener waits until a running
 * cancel() has finished before it swaps listeners.
 */
package app.compat;

import android.os.CancellationSignal;

public final class CancellationHelper {

    private boolean cancelInProgress;  // guarded by this

    public interface OnCancelListener {
        void onCancel();
    }

    private CancellationHelper.OnCancelListener onCancelListener;

    private Object cancellationSignalObject;

    private boolean canceled;

    /**
     * The caller must hold the monitor. wait() releases it, and the loop rechecks the flag after
     * every wakeup, including an interrupt.
     */
    private void waitForCancelComplete() {
        while (cancelInProgress) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
    }

    public void cancel() {
        final CancellationHelper.OnCancelListener listener;
        final Object signalObj;
        synchronized (this) {
            if (canceled) {
                return;
            }
            canceled = true;
            cancelInProgress = true;
            listener = onCancelListener;
            signalObj = cancellationSignalObject;
        }
        try {
            if (listener != null) {
                listener.onCancel();
            }
            if (signalObj != null) {
                ((CancellationSignal) signalObj).cancel();
            }
        } finally {
            // Cleared in finally so that waiting setters wake even if a callback throws.
            synchronized (this) {
                cancelInProgress = false;
                notifyAll();
            }
        }
    }

    public void setOnCancelListener(CancellationHelper.OnCancelListener listener) {
        synchronized (this) {
            waitForCancelComplete();
            if (onCancelListener == listener) {
                return;
            }
            onCancelListener = listener;
            // A listener set after cancellation fires at once, outside the lock.
            if (!canceled || listener == null) {
                return;
            }
        }
        listener.onCancel();
    }
}
