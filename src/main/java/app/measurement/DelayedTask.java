/*
 * Wraps one of two deferred calls in a Runnable so it can be queued and run later. The constructor
 * used fixes kind, target and the four argument slots, and run() casts them back to the types that
 * constructor took.
 */
package app.measurement;

import com.google.android.gms.internal.measurement.r4_2;

public final class DelayedTask implements Runnable {
    // Selects which constructor's work run() performs
    public final int kind;
    /**
     * argA, argB, timestamp and flag are untyped slots whose meaning depends on kind: for kind 0
     * they carry the current state, the following state, the event time and the background flag;
     * for kind 1 they carry the existing event, the job, the delay and the broadcast flag.
     */
    public final Object argA;
    public final Object argB;
    public final long timestamp;
    public final boolean flag;
    public final DelayedTarget target;

    public DelayedTask(MeasurementImpl measurement, EventState state, long timestamp, boolean fromBackground, EventState follows) {
        kind = 0;
        target = measurement;
        argA = state;
        this.timestamp = timestamp;
        flag = fromBackground;
        argB = follows;
    }

    public DelayedTask(EventProcessor processor, ServiceEvent existing, ServiceEvent job, long delay, boolean broadcast) {
        kind = 1;
        target = processor;
        argA = existing;
        argB = job;
        timestamp = delay;
        flag = broadcast;
    }

    @Override
    public void run() {
        boolean allowList;
        switch (kind) {
            case 0: {
                MeasurementImpl measurement = (MeasurementImpl) target;
                EventState state = (EventState) argA;
                measurement.prepare(state);
                // Dispatch runs only after prepare, with false fixed as the fourth argument;
                // listeners hear about the following state only when the DEFERRED_DISPATCH flag is
                // enabled.
                MeasurementImpl.dispatch(measurement, state, timestamp, false, flag);
                r4_2.b();
                allowList = ((AppConfig) measurement.config).flags.isEnabled(null, MeasurementFlags.DEFERRED_DISPATCH);
                if (allowList) {
                    MeasurementImpl.notifyListeners(measurement, state, (EventState) argB);
                }
                break;
            }
            // Every constructor sets kind to 0 or 1, so this branch runs only for the
            // EventProcessor form.
            default: {
                EventProcessor processor = (EventProcessor) target;
                ServiceEvent existing = (ServiceEvent) argA;
                ServiceEvent job = (ServiceEvent) argB;
                allowList = flag;
                processor.process(existing, job, timestamp, allowList, null);
                break;
            }
        }
    }
}
