package com.prinotor.crpexport;

/**
 * Receives PCM in chunks, and a true return from handle ends decoding of that chunk.
 */
public interface SampleHandler {

    void reset();

    boolean handle(short[] pcm, int len);

}
