package com.aldavio.sdk.core.internal.bluetooth;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Keeps an RSSI history per code. At most one code is emitted per scan period, from scanDone, and
 * only after its signal has dropped well below its peak.
 */
public class OffPeakStrategy extends AbstractStrategy {
    /**
     * 0.15 means a 15% drop from the peak RSSI.
     */
    private static final float OFF_PEAK_TRIGGER = 0.15f;
    /**
     * 900 seconds means 15 minutes since a code was last heard.
     */
    private static final long CODE_EXPIRATION = TimeUnit.SECONDS.toMillis(900);

    private final Map<Long, SignalHistory> mCodeStrengthMap = new HashMap<Long, SignalHistory>();
    private final Set<SignalHistory> mEmittedSignals = new HashSet<SignalHistory>();

    public OffPeakStrategy(SignalInternal sonic) {
        super(sonic);
    }

    @Override
    protected Long heardCode(long beaconCode, int rssi) {
        Log.v(TAG, "Code Heard: " + beaconCode + " at RSSI: " + rssi);

        // update the signal history for this code
        SignalHistory beacon = mCodeStrengthMap.get(beaconCode);
        if (beacon == null) {
            beacon = new SignalHistory(beaconCode);
            mCodeStrengthMap.put(beaconCode, beacon);
        }
        beacon.heard(rssi);

        return null; // we never want to emit the beacon here, but rather at the interval
    }

    @Override
    public SignalBluetoothCodeHeard scanDone() {
        // expire old codes
        final long now = System.currentTimeMillis();
        long tooLongAgo = now - CODE_EXPIRATION;
        SignalHistory highest = null; //keeps track of the bluetooth code with the HIGHEST RSSI
        Iterator<SignalHistory> iterator = mCodeStrengthMap.values().iterator();

        while (iterator.hasNext()) {
            SignalHistory beacon = iterator.next();

            // An expired entry leaves the map and is not considered in the pick below during this
            // pass.
            if (beacon.getTime() < tooLongAgo) {
                iterator.remove();
            }

            // find the highest current strength signal among codes heard in this scan period (age == 0)
            if (beacon.getAge() == 0 && beacon.getTime() >= tooLongAgo
                    && (highest == null || highest.getRssi() < beacon.getRssi())) {
                highest = beacon;
            }
            // Aged after the comparison, so codes heard this period are at age 0 above and 1
            // afterwards.
            beacon.age();
        }

        if (highest != null && shouldEmit(highest)) {
            Log.v(TAG, "For this scan period, emitting code: " + highest.getBeaconCode());
            return new SignalBluetoothCodeHeard(highest.getBeaconCode(), highest.getRssi());
        }
        Log.v(TAG, "For this scan period, NOT emitting any codes." );

        return null;
    }

    /**
     * Based on this beacon information, should we or should we not emit the beacon
     */
    public boolean shouldEmit(SignalHistory beacon) {
        // we haven't emitted this beacon before, check if a significant peak or offpeak has occurred
        boolean hasTriggered = !mEmittedSignals.contains(beacon) && beacon.getRssi() < (beacon.getPeakRssi() > 0 ? 1.0f - OFF_PEAK_TRIGGER : 1.0f + OFF_PEAK_TRIGGER) * beacon.getPeakRssi();

        // For a negative peak, the threshold is 1.15 times the peak: a peak of -60 gives -69, so
        // -70 triggers and -65 does not. Membership is by instance and entries are never removed
        // here. Once triggered, a history is emitted every time it is picked, but a history
        // recreated after expiry must trigger again.
        if (hasTriggered) {
            mEmittedSignals.add(beacon);
        }

        return mEmittedSignals.contains(beacon);

    }
}
