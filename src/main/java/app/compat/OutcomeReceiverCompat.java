/*
 * Wraps a continuation in a receiver that resumes it with the first result or error delivered.
 */
package app.compat;

import android.os.OutcomeReceiver;

import j7.e_2;

public abstract class OutcomeReceiverCompat {
    public static final OutcomeReceiver asOutcomeReceiver(e_2 continuation) {
        return new ContinuationOutcomeReceiver(continuation);
    }
}
