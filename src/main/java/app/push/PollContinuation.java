package app.push;

import H1.b_2;

import com.lordelix.push.PollWorker;

/**
 * Resume state for PollWorker.poll: result holds the value passed on resume, and label records
 * where poll stopped, with its high bit set on re-entry.
 */
public final class PollContinuation extends b_2 {
    public Object result;
    public int label;
    public final PollWorker worker;

    public PollContinuation(PollWorker poll, b_2 over) {
        super(over);
        this.worker = poll;
    }

    @Override
    public final Object c(Object over) throws Throwable {
        this.result = over;
        // Flag the continuation as resumed before re-entering poll.
        this.label |= 0x80000000;
        return this.worker.poll(this);
    }
}
