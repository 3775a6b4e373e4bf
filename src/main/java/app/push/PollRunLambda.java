package app.push;

import C1.i_2;

import N1.p_2;

import V1.r_2;

import app.work.g;
import app.work.n_2;

import com.lordelix.push.PollWorker;

import F1.d_2;

import H1.f_2;

public final class PollRunLambda extends f_2 implements p_2 {
    public Object scope;
    public final PollWorker worker;

    public PollRunLambda(PollWorker worker, d_2 continuation) {
        super(2, continuation);
        this.worker = worker;
    }

    @Override
    public final d_2 b(Object p, d_2 completion) {
        // Each call builds a fresh instance, so every run keeps its own scope and completion.
        PollRunLambda $this$run$iv = new PollRunLambda(this.worker, completion);
        $this$run$iv.scope = p;
        return $this$run$iv;
    }

    @Override
    public final Object c(Object over) {
        O0.a_2.F(over);
        r_2 $this$run = (r_2) this.scope;
        PollWorker pollWorker = this.worker;
        // Poll failures are swallowed; the work always reports success.
        try {
            PollWorker.pollOnce(pollWorker);
        } catch (Throwable receiver) {
            O0.a_2.o(receiver);
        }
        // The result is the same no matter what pollOnce did, so the work is never retried or
        // marked failed because of a poll error.
        return new n_2(g.c);
    }

    @Override
    public final Object h(Object obj, Object obj2) {
        return ((PollRunLambda) b((r_2) obj, (d_2) obj2)).c(i_2.a);
    }
}
