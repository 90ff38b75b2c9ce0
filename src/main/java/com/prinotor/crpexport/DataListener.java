package com.prinotor.crpexport;

public interface DataListener
extends OnReadListener {
    public void onMRData(byte[] data, short length);
}
