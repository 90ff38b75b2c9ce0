package com.prinotor.crpexport;

import android.util.Log;

/**
 * Groups incoming bits into 5-bit characters, low bit first, with the fifth bit for parity.
 * Finished strings go to OnReadListener.
 */
public final class Track2Decoder implements PulseListener {

    private short state;
    private long lastSpan;
    private float avgSpan;
    private byte bits;
    private long bitCount;
    private short charCount;
    private char[] buffer;
    private OnReadListener listener;
    private float tolerance;
    private float minRatio;
    private float maxRatio;
    private float minRatioHalf;
    private float maxRatioHalf;
    private String tag;

    public Track2Decoder(OnReadListener listener, String tag, float tolerance) {
        this.buffer = new char[1024];
        this.listener = listener;
        this.tag = tag;
        // tolerance is given in percent. A value of 10 gives maxRatio 1.1 and minRatioHalf 1.9.
        this.tolerance = tolerance / 100.0F;
        this.minRatio = 1.0F - this.tolerance;
        this.maxRatio = 1.0F + this.tolerance;
        this.minRatioHalf = 2.0F - this.tolerance;
        this.maxRatioHalf = 2.0F + this.tolerance;
    }

    /**
     * The five bits must hold an odd number of ones, otherwise all state is dropped. The low four
     * bits index the table. Entry 11 clears the buffer and entry 15 ends the string.
     */
    private boolean decodeChar(byte decoded) {
        boolean result = false;
        int sum = 0;
        char[] characters = new char[16];
        characters[0] = 48;
        characters[1] = 49;
        characters[2] = 50;
        characters[3] = 51;
        characters[4] = 52;
        characters[5] = 53;
        characters[6] = 54;
        characters[7] = 55;
        characters[8] = 56;
        characters[9] = 57;
        characters[10] = 58;
        characters[11] = 59;
        characters[12] = 60;
        characters[13] = 61;
        characters[14] = 62;
        characters[15] = 63;
        sum += ((decoded >> 4) & 1) + ((decoded >> 3) & 1) + ((decoded >> 2) & 1) + ((decoded >> 1) & 1);
        sum += (decoded & 1);
        if (sum % 2 != 1) {
            this.reset();
        } else {
            char code = characters[decoded & 15];
            if (MRReader.log_code) {
                Log.i(this.tag, String.format("DECODE['%c']", code));
            }
            if (code == 59) {
                this.charCount = 0;
            } else if (code == 63) {
                // Only strings of exactly 8 or at least 16 characters are delivered. The listener
                // gets a copy with a zero after the last character.
                if (this.charCount == 8 || this.charCount >= 16) {
                    buffer[charCount] = 0;
                    Log.i(this.tag, "process ok");
                    listener.onMRRead(buffer.clone(), charCount);
                } else {
                    this.charCount = 0;
                }
                this.reset();
                result = true;
            } else {
                buffer[this.charCount++] = code;
            }

            // A string longer than 40 characters without an end code is discarded.
            if (this.charCount > 40) {
                this.reset();
            }
        }
        return result;
    }

    @Override
    public final void reset() {
        this.state = 0;
        this.lastSpan = 0;
        this.avgSpan = 0.0F;
        this.bits = 0;
        this.bitCount = 0;
        this.charCount = 0;
    }

    @Override
    public final boolean onPulse(int interval) {
        byte bitValue;
        // lastSpan 0 means nothing has been received yet. The first value only seeds it, and an
        // input of 0 leaves it at 0.
        if (this.lastSpan == 0) {
            this.lastSpan = interval;
            this.state = 0;
        } else {
            // States 0 to 6 match a fixed lead-in pattern. Case 0 has no break, so it clears the
            // averages and then runs the test shared with states 1, 2 and 5.
            switch (this.state) {
                case 0:
                    this.avgSpan = 0.0F;
                    this.bitCount = 0L;
                    this.bits = 0;
                case 1:
                case 2:
                case 5:
                    float result = (float) this.lastSpan / interval;
                    if (result <= this.maxRatio) {
                        ++this.state;
                        if (this.avgSpan == 0.0F) {
                            this.avgSpan = interval;
                        } else {
                            this.avgSpan = (this.avgSpan + interval) / 2.0F;
                        }
                    } else {
                        this.state = 0;
                    }
                    break;
                case 3:
                case 6:
                    result = (float) interval / this.lastSpan;
                    if (result >= this.minRatioHalf) {
                        ++this.state;
                        if (this.avgSpan == 0.0F) {
                            this.avgSpan = interval;
                        } else {
                            // interval / 2 is integer division, so odd values round down.
                            this.avgSpan = (this.avgSpan + (float) (interval / 2)) / 2.0F;
                        }

                        if (this.state == 7) {
                            // Completing the lead-in acts as if entry 11 had been read. The return
                            // value is ignored.
                            this.decodeChar((byte) 11);
                        }
                    } else {
                        this.state = 0;
                    }
                    break;
                case 4:
                    result = (float) this.lastSpan / interval;
                    if (result >= this.minRatioHalf) {
                        ++this.state;
                    } else {
                        this.state = 0;
                    }
                    break;
                // A value near avgSpan moves to 8, and a second such value gives a 1 via state 9.
                // A value at least minRatioHalf times avgSpan gives a 0 via state 10.
                case 7:
                    result = interval / this.avgSpan;
                    if (result <= this.maxRatio) {
                        this.avgSpan = (interval + this.avgSpan) / 2.0F;
                        this.state = 8;
                    } else if (result >= this.minRatioHalf) {
                        this.avgSpan = ((float) (interval / 2) + this.avgSpan) / 2.0F;
                        this.state = 10;
                    } else {
                        this.state = 0;
                    }
                    break;
                case 8:
                    result = interval / this.avgSpan;
                    if (result <= this.maxRatio) {
                        this.avgSpan = (interval + this.avgSpan) / 2.0F;
                        this.state = 9;
                    } else {
                        this.state = 8;
                    }
                    break;
                default:
                    this.state = 0;
            }

            if (MRReader.log_code) {
                Log.i(this.tag, "result: " + interval + ", status: " + this.state + ", avg: " + this.avgSpan);
            }

            this.lastSpan = interval;
            switch (this.state) {
                case 9:
                    bitValue = 1;
                    this.state = 7;
                    break;
                case 10:
                    bitValue = 0;
                    this.state = 7;
                    break;
                default:
                    return false;
            }

            // Bits fill from bit 0 upward. After five bits the character is decoded, and the
            // accumulator is cleared unless a string was finished.
            this.bits |= (byte) (bitValue << (int) this.bitCount++);
            if (this.bitCount >= 5L) {
                if (this.decodeChar(this.bits)) {
                    return true;
                }

                this.bitCount = 0L;
                this.bits = 0;
            }
        }
        return false;
    }

}
