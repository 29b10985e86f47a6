/*
 * Lets the user pick which of a doctor's offices to use: the primary office and each entry of
 * getOtherLocations appear as radio buttons. On OK, the chosen other location's id, name, address,
 * state, city, zip and phone are copied onto the Doctor. The Doctor is then handed to the target
 * fragment's onActivityResult under RESULT_DOCTOR. Choosing the primary office returns the doctor
 * unchanged, and Cancel only dismisses without sending anything.
 */
package com.pririza.android.main.findadoctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.pririza.android.R;
import com.pririza.android.model.Doctor;
import com.pririza.android.model.OtherLocation;

public class SelectFacilityDialog extends DialogFragment {

	private static final String ARG_PHONE_NUMBER = "ARG_PHONE_NUMBER";
	private static final String ARG_NAME = "ARG_NAME";
	private static final String ARG_DOCTOR = "ARG_DOCTOR";
	private static final String RESULT_DOCTOR = "RESULT_DOCTOR";
	

	String mName;
	String mPhoneNumber;
	
	//factory method
	public static SelectFacilityDialog newInstance(Doctor doc) {
		
		
		// The doctor travels in the arguments bundle so onCreateDialog can read it back; callers
		// set a target fragment to receive the result.
		Bundle args = new Bundle();
        args.putParcelable(ARG_DOCTOR, doc);
 
        SelectFacilityDialog frag = new SelectFacilityDialog();
        frag.setArguments(args);
        
        return frag;
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	
		//if we didn't have the args passed in don't load the dialog
        if (getArguments() == null) {

           // Without arguments or without a doctor, a plain error dialog is returned in place of
           // the chooser.
           return new AlertDialog.Builder(getActivity())
            .setTitle("Error")
            .setMessage("Error saving favorite. Please try again")
            .setPositiveButton("OK", null)
            .create();
        	}	       
		
		
		//now if it's all good we can start doing fun stuff
		final View popup = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_find_a_doctor_detail_select_favorite_dialog, null);
		// An AlertDialog with a custom view whose OK and Cancel buttons come from the inflated
		// layout, so each handler must dismiss the dialog itself.
		final  AlertDialog alertD = new AlertDialog.Builder(getActivity()).create();
		
		final Doctor mDoctor = (Doctor) getArguments().getParcelable(ARG_DOCTOR) ;
		
		//if we didn't have the args passed in don't load the dialog
		if(mDoctor == null)
		{
			   return new AlertDialog.Builder(getActivity())
	            .setTitle("Error")
	            .setMessage("Error saving favorite. Please try again")
	            .setPositiveButton("OK", null)
	            .create();
		}
		
			//get the radioGroup used to hold the buttons and their labels
			final RadioGroup radioGroup = (RadioGroup) popup.findViewById(R.id.radio_group);
			radioGroup.setOrientation(RadioGroup.VERTICAL);
		// The primary office button is added before the other locations, which follow in list
		// order; the OK handler's index mapping relies on this order.
		RadioButton defaultButton = new RadioButton(getActivity());
		defaultButton.setText(mDoctor.getPrimaryOfficeGroupName1());
		radioGroup.addView(defaultButton );
			//find the buttons to press
			Button okButton = (Button) popup.findViewById(R.id.ok_button);
			Button cancelButton = (Button) popup.findViewById(R.id.cancel_button);
		
		
		
		//Loop through all the OtherLocations adding their names to the RadioButton list
		for(int i = 0; i<mDoctor.getOtherLocations().size();i++)
		{
			RadioButton RadioButtonView = new RadioButton(getActivity());
			RadioButtonView.setText(mDoctor.getOtherLocations().get(i).getLocationName());
			RadioButtonView.setPadding(0, 10, 0, 10);
			radioGroup.addView(RadioButtonView);
		}
			
		okButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int lastIndex = 0;
	     		int radioButtonId = radioGroup.getCheckedRadioButtonId(); //the id of the checked button
	     		View radioButton = popup.findViewById(radioButtonId);
	     		// The button's index picks the office: 0 is the primary office and index n maps to
	     		// getOtherLocations().get(n - 1). Example: the third button (index 2) selects the
	     		// second other location. With nothing checked, no view is found and the index is
	     		// -1, so the primary office is kept.
	     		lastIndex = radioGroup.indexOfChild(radioButton);
	     		
	     		if(lastIndex <= 0){

	     			//keep the primary office
	     			
	     		}	     		
	     		else
	     		{
	     			//swap the home office text/phone/location for the alternate one
	     			
	     			mDoctor.setLocationId(mDoctor.getOtherLocations().get(lastIndex-1).getLocationId()); 
	    			mDoctor.setPrimaryOfficeGroupName1(mDoctor.getOtherLocations().get(lastIndex-1).getLocationName()); 
	    			mDoctor.setPrimaryOfficeAddressLine1(mDoctor.getOtherLocations().get(lastIndex-1).getFullAddress());
	    			mDoctor.setState(mDoctor.getOtherLocations().get(lastIndex-1).getState());
	    			mDoctor.setCity(mDoctor.getOtherLocations().get(lastIndex-1).getCity());
	    			mDoctor.setZip(mDoctor.getOtherLocations().get(lastIndex-1).getZip());
	    			mDoctor.setPhone(mDoctor.getOtherLocations().get(lastIndex-1).getPhone());
	    			Log.v("Here"," onclick");
	    			
	     		}
				
				// A result is sent for either choice before the dialog closes.
				sendResult(Activity.RESULT_OK,mDoctor);
				alertD.dismiss();
			}
		});	
		
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				alertD.dismiss();
			}
		});
		
		alertD.setView(popup);
		return alertD;
	}
	
    private void sendResult(int resultCode,Doctor doc) {
        // Without a target fragment, the result is dropped silently.
        if (getTargetFragment() == null) {
            return;
        }

        Intent i = new Intent();
        i.putExtra(RESULT_DOCTOR, doc);
        Log.v("Here"," sendResult");
     // The request code set with the target fragment lets the caller tell this result apart.
     getTargetFragment()
                .onActivityResult(getTargetRequestCode(), resultCode, i);// will  call onActivityResult function of the calling class
    }
}
