package app.push;

import androidx.work.ListenableWorker;

import com.lordelix.push.PollWorker;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class PollRunLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final PollWorker worker;

    public PollRunLambda(PollWorker worker, Continuation continuation) {
        super(2, continuation);
        this.worker = worker;
    }

    @Override
    public final Continuation create(Object p, Continuation completion) {
        // Each call builds a fresh instance, so every run keeps its own scope and completion.
        PollRunLambda $this$run$iv = new PollRunLambda(this.worker, completion);
        $this$run$iv.scope = p;
        return $this$run$iv;
    }

    @Override
    public final Object invokeSuspend(Object over) {
        ResultKt.throwOnFailure(over);
        CoroutineScope $this$run = (CoroutineScope) this.scope;
        PollWorker pollWorker = this.worker;
        // Poll failures are swallowed; the work always reports success.
        try {
            PollWorker.pollOnce(pollWorker);
        } catch (Throwable receiver) {
            ResultKt.createFailure(receiver);
        }
        // The result is the same no matter what pollOnce did, so the work is never retried or
        // marked failed because of a poll error.
        return ListenableWorker.Result.success();
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((PollRunLambda) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }
}
