package com.sysalin.library.read;

/**
 * Tracks periods of interaction events.
 */
public class IntervalTracker {

    private int windowSize;
    private long[] samples;
    private int index;
    private long threshold;
    private IntervalListener listener;

    /**
     * A listener that is notified about a detected interval.
     */
    public interface IntervalListener {
        void onInterval(long length);
    }

    /**
     * @param threshold Period to consider an interval.
     * @param windowSize Number of samples to consider an interval.
     * @param listener Listener which will be notified if a period
     *                 of at most {@code threshold} elapsed across
     *                 {@code windowSize} samplings.
     */
    public IntervalTracker(long threshold, int windowSize, IntervalListener listener) {
        this.threshold = threshold;
        this.windowSize = windowSize;
        this.listener = listener;

        if (windowSize < 2) {
            samples = null;
        } else {
            // The buffer holds windowSize - 1 timestamps, so the slot read next holds the
            // timestamp recorded windowSize - 1 calls earlier. For windowSize 3, record(t3) is
            // compared with t1, a span of three samples.
            samples = new long[windowSize - 1];
            index = 0;
        }
    }

    public void record(long timestamp) {

        // With a window of one sample, every call reports an interval of length 0.
        if (windowSize == 1) {
            listener.onInterval(0); // Track only this sample
            return;
        }

        // Two or more samples: store the new timestamp and compare with
        // the oldest taken in a rolling buffer.

        long past = samples[index];

        samples[index] = timestamp;
        index = (index + 1) % (windowSize - 1);

        // The threshold is inclusive. Until the buffer has filled, the stored value is 0, so the
        // difference is the timestamp itself.
        if (timestamp - past <= threshold)
            listener.onInterval(timestamp - past);

    }

}
