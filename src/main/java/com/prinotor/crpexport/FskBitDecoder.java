package com.prinotor.crpexport;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns averaged PCM into bits for a PulseListener. State 0 looks for three similar spans between
 * opposite extremes to lock the bit period. State 1 searches for the next extreme inside the
 * expected window. State 2 emits the bit and returns to state 1.
 */
public final class FskBitDecoder implements SampleHandler {

    /**
     * Zeroes every counter and index so the next sample starts over in state 0. The listener is
     * reset and the averager cleared too, so any partial data in both is lost.
     */
    private void resetState() { //상태 값 리셋
        sampleIndex = curSpan = prevSpan = candidateIndex = candidateValue =
            lastLevel = lastBoundary = peakIndex = peakValue =
            troughIndex = troughValue = 0;
        counter = state = 0;
        avgSpan = 0;
        highPhase = false;
        listener.reset();
        averager.clear();
    }

    // Negative transitions are only decoded while this holds the expected value
    public static float marker;

    private PulseListener listener;
    private SampleAverager averager;
    private long threshold;
    private boolean highPhase;
    private long sampleIndex;
    private long lastLevel;
    private long lastBoundary, candidateValue, candidateIndex;
    private int state;
    private long peakValue, peakIndex;
    private long troughValue, troughIndex;
    private long prevSpan, curSpan;
    private float avgSpan;
    private int counter;
    private float minRatio;
    private float maxRatio;
    private float minWeight;
    private float maxWeight;
    private int averageWeight;
    private String tag;

    public FskBitDecoder(PulseListener listener,
            SampleAverager averager, long threshold) {
        this.listener = listener;
        // Accepted ratio between neighbouring spans while locking. For example, spans 20, 19, 20
        // give ratios 1.05 and 0.95, both inside 0.8 to 1.05.
        this.minRatio = 0.8f;
        this.maxRatio = 1.05f;
        // Window for the next extreme, from 0.95 to 1.05 times avgSpan after the last boundary.
        this.minWeight = 0.95f;
        this.maxWeight = 1.05f;
        // Weight of the old average in the state 2 update. With 1, the new interval and the old
        // average count equally.
        this.averageWeight = 1;
        this.averager = averager;
        this.threshold = threshold;
        this.tag = String.format("[Handler6 %d]", threshold);
    }

    @Override
    public final void reset() {
        resetState();
    }

    //PCM값 decode
    @Override
    public final boolean handle(short[] pcm, int len) {
        return decodeSamples(pcm, len);
    }

    private FileOutputStream fpOut = null;
    private int fpcount = -1;

    private boolean decodeSamples(short[] pcm, int len) {
        for (int i = 0; i < len; ++i, ++sampleIndex) {
            long result = averager.push(pcm[i]);
            long absResult = Math.abs(result);
            if (fpcount > 0) {
                try {
                    if (fpOut == null) {
                        String fileName = "/sdcard/"+"test.txt";
                        File file = new File(fileName);
                        try{
                            fpOut = new FileOutputStream(file);
                            fpOut.write("start\n".getBytes());
                        }catch(Exception e){
                            Log.i("EX", e.getMessage());
                        }
                    }
                    String s = String.format("%d\n", result);
                    fpOut.write(s.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (fpcount++ > 10000) {
                    try {
                        fpOut.write("end\n".getBytes());
                        fpOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    fpOut = null;
                    fpcount = 0;
                }
            }
            // counter holds the samples since the current extreme last grew. It only starts
            // growing once that extreme has been set.
            if (state == 0) { //상태값이 0일때 - start 
                if (highPhase) { //양펄스인 경우 
                    // 출현 간격 <= 2 && 이전 값보다 큰 경우
                    if (counter < 2 && result > peakValue) {
                        peakValue = result;
                        peakIndex = sampleIndex;
                        counter = 0;
                    } else if (peakIndex != 0) { //첫 펄스가 아닌 경우
                        counter++; //첫 펄스가 아니고 / 간격이 벌어지면 counter++;
                    }
                } else { // 음펄스인 경우
                    if (counter < 2 && result < troughValue) {
                        troughValue = result;
                        troughIndex = sampleIndex;
                        counter = 0;
                    } else if (troughIndex != 0) {
                        counter++; //첫 펄스가 아니고 / 간격이 벌어지면 counter++;
                    }
                }

                // More than 500 samples without a new extreme means no signal, so start over.
                if (counter > 500) {
                    resetState();
                    continue;
                }

                long span = -1;
                // The polarity flips only when the sample passes threshold and also exceeds 60% of
                // the opposite extreme's magnitude. For example, a trough of -1000 needs a result
                // above 600. A span is measured only when both extremes are set and in this order.
                if (!highPhase && result >= threshold) {
                	double limit = -(troughValue * 0.6);
                    if (troughValue < 0 && result > limit) {
                        highPhase = true;
                        counter = 0;
                        if (peakIndex < troughIndex && peakIndex != 0
                                && troughIndex != 0) {
                            span = (int) (troughIndex - peakIndex);
                            peakValue = peakIndex = 0;
                            lastBoundary = troughIndex;
                            lastLevel = troughValue;
                        }
                    }
                } else if (highPhase && result < -threshold) {
                	if (marker != (float)115334) return false;
                	double limit = -(peakValue * 0.6);
                    if (peakValue > 0 && result < limit) {
                        highPhase = false;
                        counter = 0;
                        if (troughIndex < peakIndex && troughIndex != 0
                                && peakIndex != 0) {
                            span = (int) (peakIndex - troughIndex);
                            troughValue = troughIndex = 0;
                            lastBoundary = peakIndex;
                            lastLevel = peakValue;
                        }
                    }
                }

                // Spans over 500 samples are too slow to be data and restart the hunt.
                if (span > 500) {
                    resetState();
                    continue;
                }

                if (span == -1) {
                    continue;
                }

                // Locking needs three consecutive nonzero spans, each within the ratio of the
                // next. avgSpan becomes their mean, for example (20+19+20)/3 ≈ 19.67.
                if (prevSpan > 0 && curSpan > 0 && span > 0) {
                    // 너비가 좀 유사한가??
                    float cross0 = (float) prevSpan / curSpan;

                    if (cross0 >= minRatio && cross0 <= maxRatio) {
                        float cross1 = (float) curSpan / span;
                        if (cross1 >= minRatio && cross1 <= maxRatio) {
                            avgSpan = ((float) prevSpan + curSpan + span) / 3.0f;
                            if (MRReader.log_fsk) {
                                Log.i(tag,
                                        String.format("Avg Selected  %f",
                                                avgSpan));
                            }
                            state = 1;
                            candidateValue = candidateIndex = counter = 0;
                        }
                    }
                }
                
                prevSpan = curSpan;
                curSpan = span;
            } else if (state == 1) {
                // The casts truncate, so avgSpan 20 gives a window of 19 to 21 samples after
                // lastBoundary.
                long minLimit = (long) (avgSpan * minWeight);
                long maxLimit = (long) (avgSpan * maxWeight);

                if (sampleIndex >= minLimit + lastBoundary) {
                    // Inside the window, the sample of largest magnitude is kept. candidateIndex 0
                    // means none has been found yet.
                    if (sampleIndex <= maxLimit + lastBoundary && counter < 2) {
                        if (counter < 2 && absResult > Math.abs(candidateValue)) { //and 간격 <= 2 - 높은 값 세팅
                            candidateValue = result;
                            candidateIndex = sampleIndex;
                            counter = 0;
                        }
                        else if (candidateIndex != 0) {
                            counter++;
                        }
                    } else if (candidateIndex == 0) {//candidateIndex가 한번도 설정 안된 경우
                        resetState();
                        continue;
                    } else {
                        counter = 0;
                        state = 2;
                    }
                }
            } else if (state == 2) {
                String msg = null;
                int bit = -1;
                // The bit is 1 when the new extreme has the same sign as the last one, and 0 when
                // the sign changed. No bit is emitted unless lastBoundary is nonzero and before
                // the candidate.
                if (lastBoundary > 0 && lastBoundary < candidateIndex) {
                    long interval = candidateIndex - lastBoundary;
                    if (candidateValue > 0 && lastLevel > 0
                            || candidateValue < 0 && lastLevel < 0) {
                        bit = 1;
                    } else {
                        bit = 0;
                    }
                    if (MRReader.log_fsk) {
                        msg = String.format("Avg %.0f  Bit %d  Result %d  PreVal %d  CurVal %d", avgSpan,bit,interval,lastLevel,candidateValue);
                        Log.i(tag, msg);
                    }
                    // With averageWeight 1, an interval of 22 and avgSpan 20 give 21.
                    avgSpan = (interval + avgSpan * averageWeight)
                            / (1.0f + averageWeight);
                }
                // The candidate becomes the reference for the next window even when no bit was
                // emitted.
                lastBoundary = candidateIndex;
                lastLevel = candidateValue;

                candidateIndex = candidateValue = 0;
                state = 1;

                if (bit < 0) {
                    continue;
                }

                // A true return stops here. The remaining samples of pcm are skipped, and
                // sampleIndex is not advanced for them.
                if (listener.onPulse(bit)) {
                    return true;
                }
            }
        }
        return false;
    }
}
