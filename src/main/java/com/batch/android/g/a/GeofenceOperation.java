package com.batch.android.g.a;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An operation of a GeofenceModule's queue. It ends once, by completing or failing; a failed
 * operation is aborted.
 */
public abstract class GeofenceOperation {

    private final GeofenceModule module;
    private final AtomicBoolean ended = new AtomicBoolean(false);
    private volatile boolean aborted;

    protected GeofenceOperation(GeofenceModule module) {
        this.module = module;
    }

    public abstract void execute(Context context);

    protected void complete(Context context) {
        end(context, false);
    }

    protected void fail(Context context) {
        end(context, true);
    }

    protected boolean isAborted() {
        return aborted;
    }

    private void end(Context context, boolean failed) {
        // A second end, such as a fail after a timeout, changes nothing.
        if (ended.compareAndSet(false, true)) {
            aborted = failed;
            module.onOperationEnded(context);
        }
    }
}
