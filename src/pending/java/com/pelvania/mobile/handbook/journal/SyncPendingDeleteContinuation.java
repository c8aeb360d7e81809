/*
 * Keeps the state of a suspended syncPendingDelete call and resumes it.
 */
package com.pelvania.mobile.handbook.journal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

final class SyncPendingDeleteContinuation extends ContinuationImpl {
    /**
     * Records which suspension point to resume at, while result holds the value delivered on
     * resumption.
     */
    int label;
    Object result;
    private final SharedJournalRepository repository;

    SyncPendingDeleteContinuation(SharedJournalRepository repository, Continuation<Object> continuation) {
        super(continuation);
        this.repository = repository;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        // Flags the continuation as resumed so the suspend function reuses its state.
        label |= Integer.MIN_VALUE;
        return repository.syncPendingDelete(null, null, this);
    }
}
