package com.prinotor.crpexport;

import org.robolectric.shadows.ShadowAudioRecord;

/** A synthetic track 2 swipe, as bits, F2F pulse widths and audio, and the licence values for tests. */
public final class SwipeSignal {
    static final int HALF = 15;
    private static short[] signal = new short[0];
    private static int position;
    private static boolean drained;

    /** Leading zeros, each character's four bits low first and its odd parity bit, trailing zeros. */
    public static String bits(String track) {
        StringBuilder bits = new StringBuilder("00000000000000000000");
        for (char c : track.toCharArray()) {
            int code = c - '0', ones = 0;
            for (int i = 0; i < 4; i++) {
                bits.append((code >> i) & 1);
                ones += (code >> i) & 1;
            }
            bits.append(ones % 2 == 0 ? 1 : 0);
        }
        return bits.append("00000000000000000000").toString();
    }

    /** A 0 is one full-width pulse, a 1 two half-width ones. */
    public static int[] pulses(String bits) {
        return bits.chars().flatMap(b -> b == '1' ? java.util.stream.IntStream.of(HALF, HALF)
                : java.util.stream.IntStream.of(2 * HALF)).toArray();
    }

    /** The head's signal: a level that flips at each pulse, between stretches of silence. */
    public static short[] audio(String track) {
        int[] pulses = pulses(bits(track));
        short[] pcm = new short[200 + pulses.length * 2 * HALF];
        int at = 100;
        short level = 8000;
        for (int pulse : pulses) {
            for (int i = 0; i < pulse; i++) pcm[at++] = level;
            level = (short) -level;
        }
        return java.util.Arrays.copyOf(pcm, at + 100);
    }

    /** What AudioRecord.read returns from now on: this swipe, then silence. */
    public static void feed(short[] pcm) {
        synchronized (SwipeSignal.class) {
            signal = pcm;
            position = 0;
            drained = false;
        }
        ShadowAudioRecord.setSourceProvider(record -> SOURCE);
    }

    /** True once the recorder has read again after the whole swipe, so the reader has handled it all. */
    public static synchronized boolean fed() {
        return drained;
    }

    private static final ShadowAudioRecord.AudioRecordSource SOURCE = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            if (fed()) MRReader.sleep(5);
            synchronized (SwipeSignal.class) {
                drained = position >= signal.length;
                for (int i = 0; i < size; i++) buffer[offset + i] = position < signal.length ? signal[position++] : 0;
            }
            return size;
        }
    };

    /** The values a licence server's accepting answer makes AuthTask set, or 0 to take them back. */
    public static void license(boolean accepted) {
        RatioPeakHandler.threshold = accepted ? 3334.f : 0;
        FskBitDecoder.marker = accepted ? 115334.f : 0;
        PeakHandler.threshold = accepted ? 10965.f : 0;
        CounterPeakHandler.threshold = accepted ? 1020666.f : 0;
        SampleDumpHandler.threshold = accepted ? 394173.f : 0;
    }
}
