package com.prinotor.crpexport;

/**
 * Filters PCM one sample at a time for a sample handler.
 */
public abstract class SampleAverager {

    public abstract long push(long sample);

    public abstract void clear();

}
