package com.prinotor.crpexport;

public interface PulseListener {
    public void reset();
    public boolean onPulse(int interval);
}
