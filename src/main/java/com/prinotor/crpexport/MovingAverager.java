package com.prinotor.crpexport;

/**
 * push returns the undivided sum of the last window.length samples. Until the window fills, the
 * zeros from construction or clear count toward it.
 */
public final class MovingAverager extends SampleAverager {

    protected long[] window;
    protected int index;
    protected long sum;

    public MovingAverager(int range) {
        this.index = 0;
        this.sum = 0L;
        this.window = new long[range];
    }

    /**
     * A range of 0 makes this throw. The full sum is recomputed on every call.
     */
    @Override
    public final long push(long sample) {
        this.window[this.index++] = sample;
        this.sum = 0L;

        for (int i = 0; i < this.window.length; ++i) {
            this.sum += this.window[i];
        }

        if (this.index >= this.window.length) {
            this.index = 0;
        }

        return this.sum;
    }

    /**
     * index is left where it was.
     */
    @Override
    public final void clear() {
        this.sum = 0L;

        for (int i = 0; i < this.window.length; ++i) {
            this.window[i] = 0L;
        }

    }

}
