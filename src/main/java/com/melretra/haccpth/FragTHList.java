/*
 * Fetches the device list for the current center from a SOAP web service and shows each device as
 * a row with title, subtitle, temperature and humidity. onCreateView builds an empty adapter,
 * wires the row-click and button listeners, then calls fnLoad, which sends the center code. The
 * completion listener parses the reply into SampleItem rows and only then attaches the adapter to
 * the ListView. Selecting a row stores its MAC in MelreTraGlobal and asks MainActivity to show
 * fragment 0. The button clears that MAC first, so the stored MAC is empty when fragment 0
 * appears.
 */
package com.melretra.haccpth;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;

public class FragTHList extends Fragment {
	// private Members
 
	private ListView list;
	/**
	 * Recreated on each onCreateView, so rows from an earlier load are not carried into a rebuilt
	 * view.
	 */
	private SampleAdapter adapter;
	 
	// MelreTraGlobal=============================================================================================
	MelreTraGlobal    myApp;	
	public static FragTHList newInstance() {
		return new FragTHList();
	}	
	public FragTHList() {
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragthlist, container, false);
		setHasOptionsMenu(true);
		// The application context is cast to MelreTraGlobal, which holds the center code, selected
		// MAC and service address shared across screens.
		myApp = (MelreTraGlobal)getActivity().getApplicationContext();
				
		adapter = new SampleAdapter(getActivity());
		this.list = rootView.findViewById(R.id.listView);
		this.list.setOnItemClickListener(mItemClickListener);	

	    // 확인 버튼 클릭 이벤트 처리
	  	Button btnOk = rootView.findViewById(R.id.button3);
	  	btnOk.setOnClickListener(new View.OnClickListener() {	  		
	  		public void onClick(View v) {
	  			// The empty string is written both to memory and to preferences, so a later
	  			// getstrDiviceMac also reads back empty rather than an older MAC.
	  			myApp.setstrDiviceMac("");
	  			MainActivity ma = (MainActivity) getActivity();
	  				ma.onFragSelect(0);
	  		}
	  	});
	  	
	  	fnLoad();
	
		return rootView;
	}
	
	private void fnLoad() {
		// Relaxes the calling thread's StrictMode policy so network or disk access on it is not
		// flagged. The SDK check skips this on API level 9 and below.
		if (Build.VERSION.SDK_INT > 9) {			
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);			
	    }
		String NAMESPACE = myApp.getNAMESPACE();
		String URL       = myApp.getURL();
												
		// Event Listener등록
		SoapHelper helper = new SoapHelper(getActivity(), "http://tempuri.org/P_SP_THList_R",  NAMESPACE, "P_SP_THList_R", URL);
		helper.setMyEventListener(mComplateListener);

		// 파라미터값 설정
		LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();

		parameters.put("CenterCd", myApp.getstrCenterCd());
		 
		// 실행
		helper.execute(parameters);

	}
	   
	
	
	/**
	 * Handles the service reply. A failed connection shows a toast. A SUCCESS field of "0" ends
	 * silently and leaves the ListView with no adapter.
	 */
	private SoapHelper.ComplateEventListener mComplateListener = new SoapHelper.ComplateEventListener() {
        public void onComplateEvent(SoapHelper helper, boolean IsConn) {
            String strListData;          
            if (IsConn != true) {
                // 접속이 불가능한 경우
            	Toast.makeText(getActivity(), R.string.connection_fail, Toast.LENGTH_SHORT).show();
            	return;
            }
          
            String strSuccess = helper.fnGetField("SUCCESS");
            Log.i("getMemberData", "SUCCESS : " + strSuccess);
            if (strSuccess.equals("0")) return;            	
          
            // listData holds rows separated by "&". Each row has "#"-separated fields in this
            // order: title, MAC, temperature, humidity, subtitle, temperature state, humidity
            // state. For example, "Room1#AA11#4.5#60#Cold#1#2" gives a row showing 4.5°C in gray
            // and 60% in red.
            strListData = helper.fnGetField("listData");
            if (!strListData.equals("")) {
       		String[] arr = strListData.split("&");
    		
    		for (int i = 0; i < arr.length; i++) {    			
    			String[] temparr = arr[i].split("#");     			
    			String strTitle = temparr[0];    			
    			String strDiviceMac = temparr[1];    			
    			String strTemp ;    			
    			String strHumi ;    			
    			String strSubTitle ;    			
    			String strTempState ;    			
    			String strHumiState ;    			
    			// Seven or more fields fill the whole row. Fewer fields leave everything except
    			// title and MAC empty. String.split drops trailing empty strings, so "A#M#####"
    			// yields two fields and takes the else branch. Index 1 is read unconditionally, so
    			// each row needs at least a title and a MAC.
    			if (temparr.length > 6) {
    				strTemp = temparr[2];	        			
        			strHumi = temparr[3];        			
        			strSubTitle = temparr[4];        			
        			strTempState = temparr[5];        			
        			strHumiState = temparr[6];   						
    				// Arguments are reordered into the SampleItem slots: tag2 is the subtitle and
    				// tag7 is the MAC, which mItemClickListener reads back.
    				adapter.add(new SampleItem(strTitle, strSubTitle, strTemp, strHumi, strTempState, strHumiState, strDiviceMac));
	        	}
	        	else {
	        		strTemp = "";		        			
	        		strHumi = "";	        			
	        		strSubTitle = "";	        			
	        		strTempState = "";	        			
	        		strHumiState = "";	   						
	        		adapter.add(new SampleItem(strTitle, strSubTitle, strTemp, strHumi, strTempState, strHumiState, strDiviceMac));
	        		
	        	}
    		}
    		// The adapter is attached only after all rows are added, so an empty listData leaves
    		// the ListView without an adapter.
    		list.setAdapter(adapter);
        }   
            	
          
        }
	};
	 
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	
        	// tag7 holds the MAC parsed from field 1 of the clicked row.
        	String strDiviceMac = adapter.getItem(position).tag7;
			myApp.setstrDiviceMac(strDiviceMac);
			MainActivity ma = (MainActivity) getActivity();
				ma.onFragSelect(0); 

        }
    };
   
   

	/**
	 * Holds one row. tag1 is the title, tag2 the subtitle, tag3 the temperature and tag4 the
	 * humidity. tag5 and tag6 are the state codes that getView compares with "2", and tag7 is the
	 * MAC.
	 */
	public class SampleItem {
	    public String tag1;
	    public String tag2;
	    public String tag3;
	    public String tag4;
	    public String tag5;
	    public String tag6;
	    public String tag7;
	         
	    public SampleItem(String tag1, String tag2, String tag3, String tag4, String tag5, String tag6, String tag7) {
	        this.tag1 = tag1;
	        this.tag2 = tag2;
	        this.tag3 = tag3;
	        this.tag4 = tag4;
	        this.tag5 = tag5;
	        this.tag6 = tag6;
	        this.tag7 = tag7;
	    }
	}
	 
	public class SampleAdapter extends ArrayAdapter<SampleItem> {
	    public SampleAdapter(Context context) {
	        // Resource id 0 is passed because getView inflates row_thlist itself instead of using
	        // ArrayAdapter's default text binding.
	        super(context, 0);
	    }
	 
	     public View getView(int position, View convertView, ViewGroup parent) {
	        // A recycled row view is reused when one is given. row_thlist is inflated only when
	        // none exists.
	        if (convertView == null) {
	            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_thlist, null);
	        }
	         
	        TextView title = convertView.findViewById(R.id.textView1);
	        title.setText(getItem(position).tag1);	       
	        title.setTextColor(Color.BLACK);
	        
	        TextView title2 = convertView.findViewById(R.id.textView2);
	        title2.setText(getItem(position).tag2);
	        title2.setTextColor(Color.GRAY);
	         
	        TextView title3 = convertView.findViewById(R.id.textView3);
	        // The unit is appended unconditionally, so a row without readings shows just "°C" and
	        // "%".
	        title3.setText(getItem(position).tag3 + "°C");
	        // Both branches set a color because a recycled view keeps the previous row's color. A
	        // state of "2" shows red; anything else, including empty, shows gray.
	        if (getItem(position).tag5.equals("2") ) {
	        	title3.setTextColor(Color.RED);	
	        }
	        else {
	        	title3.setTextColor(Color.GRAY);
	        }
	        
	        TextView title4 = convertView.findViewById(R.id.textView4);
	        title4.setText(getItem(position).tag4 + "%");
	        if (getItem(position).tag6.equals("2") ) {
	        	title4.setTextColor(Color.RED);
	        }
	        else {
	        	title4.setTextColor(Color.GRAY);
	        }
	        	       
	        
	        
	        return convertView;
	    }
	}
	   
	  
}
