package com.prinotor.crpexport;

public interface OnReadListener {
    void onMRStatusChanged(int what, int enable);
    void onMRRead(char[] data, short length);
    void onMRStop();
}
