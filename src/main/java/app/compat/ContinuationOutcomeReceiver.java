/*
 * Resumes a continuation from an OutcomeReceiver callback, using the inherited AtomicBoolean as
 * its outcome-received flag.
 */
package app.compat;

import android.os.OutcomeReceiver;

import f7.m_2;
import f7.n_2;

import j7.e_2;

import java.util.concurrent.atomic.AtomicBoolean;

final class ContinuationOutcomeReceiver extends AtomicBoolean implements OutcomeReceiver {
	
    private final e_2 continuation;

	public ContinuationOutcomeReceiver(e_2 continuation) {
		super(false);
		this.continuation = continuation;
	}

	public void onError(Throwable error)
    {
        // Only the first onError or onResult call wins the compareAndSet; any later outcome is
        // dropped.
        if (compareAndSet(false, true)) {
        	m_2.a_2 companion = m_2.b;
        	continuation.resumeWith(m_2.b(n_2.a(error)));
        }
    }

	public void onResult(Object result) {
		if (compareAndSet(false, true)) {
            continuation.resumeWith(m_2.b(result));
        }
	}

	@Override
	public String toString() {
        return "ContinuationOutcomeReceiver(outcomeReceived = ".concat(String.valueOf(this.get())).concat(")");
    }
}
