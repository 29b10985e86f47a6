/*
 * Tracks one beacon code's latest RSSI and time, its peak RSSI and the time of that peak, and an
 * age counter. heard resets the counter to 0 and age increments it, so age 0 marks a code heard in
 * the current period.
 */
package com.aldavio.sdk.core.internal.bluetooth;

public class SignalHistory {
    private final long mBeaconCode;
    private int mRssi;
    private Integer mPeakRssi;
    private int mAge;
    private Long mPeakTime;
    private long mTime;

    public SignalHistory(final long beaconCode) {
        mBeaconCode = beaconCode;
    }

    public void age() {
        mAge++;
    }

    public int getAge() {
        return mAge;
    }

    public long getBeaconCode() {
        return mBeaconCode;
    }

    /**
     * mPeakRssi is unboxed here, so calling this before heard or setPeakRssi throws
     * NullPointerException; getPeakTime behaves the same way.
     */
    public int getPeakRssi() {
        return mPeakRssi;
    }

    public long getPeakTime() {
        return mPeakTime;
    }

    public int getRssi() {
        return mRssi;
    }

    public long getTime() {
        return mTime;
    }

    public void heard(final int rssi) {
        mAge = 0;
        mRssi = rssi;
        mTime = System.currentTimeMillis();

        // The first reading always becomes the peak; a later one replaces it only if strictly
        // greater, so a tie keeps the earlier peak time.
        if (mPeakRssi == null || mRssi > mPeakRssi) {
            mPeakRssi = mRssi;
            mPeakTime = mTime;
        }
    }

    public void setPeakRssi(final int peakRssi) {
        mPeakRssi = peakRssi;
    }

    public void setPeakTime(final long peakTime) {
        mPeakTime = peakTime;
    }

    public void setRssi(final int rssi) {
        mRssi = rssi;
    }

    public void setTime(final long time) {
        mTime = time;
    }
}
