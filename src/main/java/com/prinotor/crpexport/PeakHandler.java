package com.prinotor.crpexport;

public final class PeakHandler
implements SampleHandler {
    public static float threshold;
    private PulseListener sink;
    private boolean high;
    private long maxPeakIndex;
    private long minPeak;
    private long minPeakIndex;
    private long sampleIndex;
    private long maxPeak;
    private long previousSample;
    private char[] buffer = new char[1024];

    public PeakHandler(PulseListener pulseListener) {
        this.sink = pulseListener;
    }

    @Override
    public final boolean handle(short[] samples, int count) {
        int index = 0;
        while (index < count) {
            long sample = (previousSample + samples[index]) / 2;
            int pulse = -1;
            if (high || sample < 200) {
                if (high && sample < -200) {
                    // Decoding stays off until authorisation has set the threshold.
                    if (threshold != 10965.f) {
                        return false;
                    }
                    high = false;
                    if (minPeakIndex < maxPeakIndex && minPeakIndex != 0 && maxPeakIndex != 0) {
                        pulse = (int)(maxPeakIndex - minPeakIndex);
                        minPeakIndex = 0;
                        minPeak = 0;
                    }
                }
            } else {
                high = true;
                if (maxPeakIndex < minPeakIndex && maxPeakIndex != 0 && minPeakIndex != 0) {
                    pulse = (int)(minPeakIndex - maxPeakIndex);
                    maxPeakIndex = 0;
                    maxPeak = 0;
                }
            }
            if (pulse != -1 && pulse <= 500) {
                if (this.sink.onPulse(pulse)) {
                    return true;
                }
            }
            if (sample > maxPeak) {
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
    }
}
