/*
 * Records one bluetooth code sighting with its signal strength. It can also carry the list of all
 * codes heard in the same pass, which setAllCodesHeard can replace later.
 */
package com.aldavio.sdk.core.objects;

import android.util.Log;

import java.util.List;

public class SignalBluetoothCodeHeard extends SignalCodeHeard
{	
	private final int mRssi;
	private List<SignalBluetoothCodeHeard> mAllCodesHeard;	

	public SignalBluetoothCodeHeard(long code, int rssi)
	{
		// The two shorter constructors carry no code list; this one also sets courseGuess to 0.
		this(code, rssi, null, 0);
	}	
	
	public SignalBluetoothCodeHeard(long code, int rssi, int courseGuess)
	{
		this(code, rssi, null, courseGuess);
	}

	public SignalBluetoothCodeHeard(long code, int rssi, List<SignalBluetoothCodeHeard> allCodesHeard, int courseGuess )
	{
		super(code, courseGuess);

		Log.v( "SonicBluetoothCodeHeard", "beaconCode " + code);
		mRssi = rssi;
		mAllCodesHeard = allCodesHeard;
	}

    /**
     * Two sightings are equal when the superclass comparison holds and their RSSI values differ by
     * at most 10. For example, -60 equals -70 but not -71.
     */
    @Override
    public boolean equals(Object other){
        boolean boolValue = false;
        if ((other instanceof SignalBluetoothCodeHeard) && (other != null)) {
            SignalBluetoothCodeHeard otherCode = (SignalBluetoothCodeHeard)other;
            boolValue = super.equals(other) && ((Math.abs(mRssi-otherCode.getRssi()) <= 10)? true : false);  //code will be the same and the rssi will be within 10 db
        }
        return boolValue;
    }

    public List<SignalBluetoothCodeHeard> getCodesHeard()
	{
		return mAllCodesHeard;
	}

	@Override
	public int getRssi()
    {
        return mRssi;
    }

    @Override
    public String getSignalType()
    {
    	return "BLUETOOTH";
    }

	public void setAllCodesHeard(List<SignalBluetoothCodeHeard> allCodesHeard) {
		mAllCodesHeard = allCodesHeard;
	}
}
