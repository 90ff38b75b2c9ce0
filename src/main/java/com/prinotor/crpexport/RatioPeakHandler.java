package com.prinotor.crpexport;

public final class RatioPeakHandler
implements SampleHandler {
    public static float threshold;
    private PulseListener sink;
    private SampleAverager filter;
    private boolean high;
    private long minPeak;
    private long minLevel;
    private long maxPeak;
    private long maxPeakIndex;
    private long minPeakIndex;
    private long sampleIndex;
    private long previousSample;
    private String tag;
    private double ratio = 0.6;

    public RatioPeakHandler(PulseListener pulseListener, SampleAverager sampleAverager, long level) {
        this.sink = pulseListener;
        this.filter = sampleAverager;
        this.minLevel = level;
        this.tag = String.format("[Handler2 %d]", level);
    }

    @Override
    public final boolean handle(short[] samples, int count) {
        int index = 0;
        while (index < count) {
            long sample = this.filter.push(samples[index]);
            int pulse = -1;
            if (!this.high && sample >= this.minLevel) {
                double limit = -(this.minPeak * this.ratio);
                if (this.minPeak < 0 && sample > limit) {
                    this.high = true;
                    if (this.maxPeakIndex < this.minPeakIndex && this.maxPeakIndex != 0 && this.minPeakIndex != 0) {
                        pulse = (int)(this.minPeakIndex - this.maxPeakIndex);
                        this.maxPeakIndex = 0;
                        this.maxPeak = 0;
                    }
                }
            } else if (this.high && sample < -this.minLevel) {
                // Decoding stays off until authorisation has set the threshold.
                if (threshold != 3334.f) {
                    return false;
                }
                double limit = -(this.maxPeak * this.ratio);
                if (this.maxPeak > 0 && sample < limit) {
                    this.high = false;
                    if (this.minPeakIndex < this.maxPeakIndex && this.minPeakIndex != 0 && this.maxPeakIndex != 0) {
                        pulse = (int)(this.maxPeakIndex - this.minPeakIndex);
                        this.minPeakIndex = 0;
                        this.minPeak = 0;
                    }
                }
            }
            if (pulse != -1 && pulse <= 500) {
                if (this.sink.onPulse(pulse)) {
                    return true;
                }
            }
            if (sample > this.maxPeak) {
                this.maxPeak = sample;
                this.maxPeakIndex = sampleIndex;
            } else if (sample < minPeak) {
                this.minPeak = sample;
                this.minPeakIndex = sampleIndex;
            }
            this.previousSample = sample;
            ++sampleIndex;
            ++index;
        }
        return false;

    }

    @Override
    public final void reset() {
        this.sampleIndex = 0;
        this.maxPeak = 0;
        this.maxPeakIndex = 0;
        this.minPeak = 0;
        this.minPeakIndex = 0;
        this.previousSample = 0;
        this.high = false;
        this.sink.reset();
        this.filter.clear();
    }
}
