package com.prinotor.crpexport;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SampleDumpHandler
implements SampleHandler {
    public static float threshold;
    private PulseListener sink;
    private boolean high;
    private long minPeak;
    private FileOutputStream fout = null;
    private int counter;
    private long maxPeak;
    private long maxPeakIndex;
    private long minPeakIndex;
    private long sampleIndex;
    private long previousSample;
    private int logCount = -1;

    public SampleDumpHandler(PulseListener pulseListener) {
        this.sink = pulseListener;
    }

    private boolean processSamples(short[] samples, int count) {
        int index = 0;
        while (index < count) {
            long sample = samples[index];
            if (this.logCount > 0) {
                try {
                    if (this.fout == null) {
                        File file = new File("/sdcard/" + "test.txt");
                        try {
                            this.fout = new FileOutputStream(file);
                            this.fout.write("start\n".getBytes());
                        }
                        catch (Exception exception) {
                            Log.i("EX", exception.getMessage());
                        }
                    }
                    this.fout.write(String.format("%d\n", sample).getBytes());
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                }
                if (this.logCount++ > 10000) {
                    try {
                        this.fout.write("end\n".getBytes());
                        this.fout.close();
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                    }
                    this.fout = null;
                    this.logCount = 0;
                }
            }
            int pulse = -1;
            if (!this.high && sample >= 200) {
                double limit = -(this.minPeak * 0.4);
                if (this.minPeak < 0 && sample > limit) {
                    this.high = true;
                    this.counter = 0;
                    if (this.maxPeakIndex < this.minPeakIndex && this.maxPeakIndex != 0 && this.minPeakIndex != 0) {
                        pulse = (int)(this.minPeakIndex - this.maxPeakIndex);
                        this.maxPeakIndex = 0;
                        this.maxPeak = 0;
                    }
                }
            } else if (this.high && sample < -200) {
                // Decoding stays off until authorisation has set the threshold.
                if (threshold != 394173.f) {
                    return false;
                }
                double limit = -(this.maxPeak * 0.4);
                if (this.maxPeak > 0 && sample < limit) {
                    this.high = false;
                    this.counter = 0;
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
            if (this.counter > 250) {
                this.clear();
            }
            if (this.high) {
                if (this.counter < 2 && sample > this.maxPeak) {
                    this.maxPeak = sample;
                    this.maxPeakIndex = sampleIndex;
                    this.counter = 0;
                } else if (this.maxPeakIndex != 0) {
                    ++this.counter;
                }
            } else if (this.counter < 2 && sample < this.minPeak) {
                this.minPeak = sample;
                this.minPeakIndex = sampleIndex;
                this.counter = 0;
            } else if (this.minPeakIndex != 0) {
                ++this.counter;
            }
            this.previousSample = sample;
            ++sampleIndex;
            ++index;
        }
        return false;

    }

    private void clear() {
        this.sampleIndex = 0;
        this.maxPeak = 0;
        this.maxPeakIndex = 0;
        this.minPeak = 0;
        this.minPeakIndex = 0;
        this.counter = 0;
        this.previousSample = 0;
        this.high = false;
        this.sink.reset();
    }

    @Override
    public final boolean handle(short[] samples, int count) {
        return this.processSamples(samples, count);
    }

    @Override
    public final void reset() {
        this.clear();
    }
}
