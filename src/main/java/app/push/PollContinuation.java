/*
 * Holds the suspended state of PollWorker.poll, namely the last resumed result and the
 * state-machine label. When resumed, invokeSuspend stores the result and calls poll again with
 * itself, so poll continues from the saved label.
 */
package app.push;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import com.lordelix.push.PollWorker;

public final class PollContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final PollWorker worker;

    public PollContinuation(PollWorker worker, Continuation completion) {
        super(completion);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Flag the continuation as resumed before re-entering poll.
        this.label |= 0x80000000;
        return this.worker.poll(this);
    }
}
