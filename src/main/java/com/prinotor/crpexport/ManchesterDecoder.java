package com.prinotor.crpexport;

import android.util.Log;

public final class ManchesterDecoder
implements PulseListener {
    private short state;
    private long lastSample;
    private float average;
    private long bitIndex;
    private int bits;
    private short pending;
    private byte level;
    private String tag = "ManchesterCodeHandler";
    private float shortMin;
    private float shortMax;
    private float longMin;
    private float longMax;
    private DataListener listener;
    private float tolerance;
    private byte[] buffer;

    public ManchesterDecoder(DataListener dataListener, String tag) {
        this.buffer = new byte[1024];
        this.listener = dataListener;
        this.tag = tag;
        this.tolerance = 0.3f;
        this.shortMin = 1.0f - this.tolerance;
        this.shortMax = 1.0f + this.tolerance;
        this.longMin = 2.0f - this.tolerance;
        this.longMax = 2.0f + this.tolerance;
    }

    @Override
    public final void reset() {
        this.state = 0;
        this.lastSample = 0;
        this.average = 0.0f;
        this.bitIndex = 0;
        this.bits = 0;
        this.pending = 0;
        this.level = 0;
    }

    @Override
    public final boolean onPulse(int interval) {
        boolean decoded = false;
        if (this.lastSample == 0) {
            this.lastSample = interval;
            this.state = 0;
        } else {
            float ratio;
            switch (this.state) {
                default: {
                    this.state = 0;
                    break;
                }
                case 0: {
                    this.average = 0.0f;
                    this.bitIndex = 0;
                    this.bits = 0;
                    ratio = (float)this.lastSample / interval;
                    if (ratio <= this.shortMax && ratio >= this.shortMin) {
                        ++this.state;
                        if (this.average == 0.0f) {
                            this.average = interval;
                            break;
                        }
                        this.average = (this.average + interval) / 2.0f;
                        break;
                    }
                    this.state = 0;
                    break;
                }
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 5: {
                    ratio = (float)this.lastSample / interval;
                    if (ratio <= this.shortMax && ratio >= this.shortMin) {
                        ++this.state;
                        if (this.average == 0.0f) {
                            this.average = interval;
                            break;
                        }
                        this.average = (this.average + interval) / 2.0f;
                        break;
                    }
                    this.state = 0;
                    break;
                }
                case 6: {
                    ratio = (float)interval / this.lastSample;
                    if (ratio >= this.longMin && ratio <= this.longMax) {
                        ++this.state;
                        this.level = 0;
                        if (this.average == 0.0f) {
                            this.average = interval;
                            break;
                        }
                        this.average = ((float)((long)((float)interval / 2.0f)) + this.average) / 2.0f;
                        break;
                    }
                    if (ratio <= this.shortMax && ratio >= this.shortMin) {
                        --this.state;
                        this.average = (this.average + interval) / 2.0f;
                        break;
                    }
                    this.state = 0;
                    break;
                }
                case 7: {
                    ratio = interval / this.average;
                    if (ratio <= this.shortMax && ratio >= this.shortMin) {
                        this.average = (this.average + interval) / 2.0f;
                        this.state = 8;
                        break;
                    }
                    if (ratio >= this.longMin && ratio <= this.longMax) {
                        this.average = ((float)((long)((float)interval / 2.0f)) + this.average) / 2.0f;
                        this.state = 10;
                        break;
                    }
                    this.state = 0;
                    break;
                }
                case 8: {
                    ratio = interval / this.average;
                    if (ratio <= this.shortMax && ratio >= this.shortMin) {
                        this.average = (this.average + interval) / 2.0f;
                        this.state = 9;
                        break;
                    }
                    this.state = 8;
                }
            }
            if (MRReader.log_code && this.state > 0) {
                Log.i(this.tag, "result: " + interval + ", status: " + this.state + ", avg: " + this.average);
            }
            this.lastSample = interval;
            if (this.state == 9) {
                this.state = 7;
            } else if (this.state == 10) {
                this.level = this.level == 0 ? (byte)1 : (byte)0;
                this.state = 7;
            } else {
                if (this.state == 0) {
                    this.lastSample = 0;
                }
                return decoded;
            }
            this.bits |= this.level << (int)(9 - this.bitIndex++);
            if (this.bitIndex >= 9) {
                int collected = this.bits;
                if (((collected >> 9 & 1) + (collected >> 8 & 1) + (collected >> 7 & 1) + (collected >> 6 & 1) + (collected >> 5 & 1) + (collected >> 4 & 1) + (collected >> 3 & 1) + (collected >> 2 & 1) + (collected >> 1 & 1)) % 2 != 0) {
                    if (MRReader.log_code) {
                        Log.i(this.tag, "Even Parity Error");
                    }
                    this.reset();
                } else {
                    byte value = (byte)(this.bits >> 2 & 255);
                    if (MRReader.log_code) {
                        Log.i(this.tag, String.format("0x%02X", value));
                    }
                    this.buffer[0] = value;
                    this.listener.onMRData(this.buffer, (short)1);
                    this.reset();
                    decoded = true;
                }
            }
        }
        return decoded;
    }
}
