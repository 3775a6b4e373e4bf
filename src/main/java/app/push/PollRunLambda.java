/*
 * Coroutine body for a PollWorker run. create binds a fresh copy to a new completion and scope,
 * invoke builds such a copy and starts it at once, and invokeSuspend makes one PollWorker.pollOnce
 * call and returns a WorkManager success result.
 */
package app.push;

import androidx.work.ListenableWorker;

import com.lordelix.push.PollWorker;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class PollRunLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final PollWorker worker;

    public PollRunLambda(PollWorker worker, Continuation continuation) {
        super(2, continuation);
        this.worker = worker;
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        // A new instance per call keeps each run's scope and state apart from the lambda it was
        // created from.
        PollRunLambda lambda = new PollRunLambda(this.worker, completion);
        lambda.scope = scope;
        return lambda;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // If the lambda was resumed with a failure, this rethrows it, so the poll is not
        // attempted.
        ResultKt.throwOnFailure(result);
        PollWorker pollWorker = this.worker;
        // Poll failures are swallowed; the work always reports success.
        try {
            PollWorker.pollOnce(pollWorker);
        } catch (Throwable error) {
            ResultKt.createFailure(error);
        }
        return ListenableWorker.Result.success();
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Unit.INSTANCE is the starting result, because the body has not suspended before this
        // point.
        return ((PollRunLambda) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }
}
