/*
 * Shows one checkbox for the stored push flag and writes the flag back through the shared
 * MelreTraGlobal when the confirm button is pressed. The flag is read once, when the view is
 * built, so a change made elsewhere shows only after the view is recreated.
 */
package com.melretra.haccpth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

public class FragSetting extends Fragment {
	// private Members
 
	CheckBox chk;
	
	// MelreTraGlobal=============================================================================================
	MelreTraGlobal    myApp;

	public static FragSetting newInstance() {
		return new FragSetting();
	}
	public FragSetting() {
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragsetting, container, false);
		setHasOptionsMenu(true);
		myApp = (MelreTraGlobal)getActivity().getApplicationContext();		
		
		chk =  rootView.findViewById(R.id.checkBox);
		// Only the exact value "1" checks the box. "0", an empty value on a fresh install, or any
		// other value leaves it unchecked.
		if (myApp.getstrPushYN().equals("1")) {
			chk.setChecked(true);
		}
		else {
			chk.setChecked(false);
		}
		


	    // 확인 버튼 클릭 이벤트 처리
	  	Button btnOk = rootView.findViewById(R.id.button2);
	  	btnOk.setOnClickListener(new View.OnClickListener() {	  		
	  		public void onClick(View v) {
	  			// Toggling the box alone changes nothing. Pressing the button stores "1" or "0" in
	  			// memory and in preferences.
	  			if (chk.isChecked()) {
	  				myApp.setstrPushYN("1");
	  			}
	  			else {
	  				myApp.setstrPushYN("0");
	  			}
	  			
	  			Toast.makeText(getActivity(), "알람설정을 변경하셨습니다." , Toast.LENGTH_SHORT).show();
	  		}
	  	});
	  	

	
		return rootView;
	}
 
}
