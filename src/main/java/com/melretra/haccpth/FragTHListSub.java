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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;

public class FragTHListSub extends Fragment {
	// private Members
 
	private ListView list;
	private SampleAdapter adapter;
	 
	// MelreTraGlobal=============================================================================================
	MelreTraGlobal    myApp;	
	public static FragTHListSub newInstance() {
		FragTHListSub fragment = new FragTHListSub();
		return fragment;
	}	
	public FragTHListSub() {
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragthlistsub, container, false);
		setHasOptionsMenu(true);
		myApp = (MelreTraGlobal)getActivity().getApplicationContext();
				
		adapter = new SampleAdapter(getActivity());
		this.list = rootView.findViewById(R.id.listView);

	  fnLoad();		
	 	
		
		return rootView;
	}
	
	private void fnLoad() {
		if (Build.VERSION.SDK_INT > 9) {			
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);			
	    }
		String NAMESPACE = myApp.getNAMESPACE();
		String URL       = myApp.getURL();
												
		// Event Listener등록
		SoapHelper helper = new SoapHelper(getActivity(), "http://tempuri.org/P_SP_THListSub_R",  NAMESPACE, "P_SP_THListSub_R", URL);
		helper.setMyEventListener(mComplateListener);

		// 파라미터값 설정
		LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();

		parameters.put("CenterCd", myApp.getstrCenterCd().toString());
		parameters.put("divicemac", myApp.getstrDiviceMac().toString());
		 
		// 실행
		helper.execute(parameters);

	}
	   
	
	
	private SoapHelper.ComplateEventListener mComplateListener = new SoapHelper.ComplateEventListener() {
        public void onComplateEvent(SoapHelper helper, boolean IsConn) {
            String gg;          
            if (IsConn != true) {
                // 접속이 불가능한 경우
            	Toast.makeText(getActivity(), R.string.connection_fail, Toast.LENGTH_SHORT).show();
            	return;
            }
          
            String strSuccess = helper.fnGetField("SUCCESS");
            Log.i("getMemberData", "SUCCESS : " + strSuccess);
            if (strSuccess.equals("0")) return;            	
          
            gg = helper.fnGetField("listData");
            if (!gg.equals("")) {
       		String[] arr = gg.split("&");
    		int ggcnt = arr.length;
    		
    		for (int i = 0; i < ggcnt; i++) {    			
    			String temp = arr[i];  
    			String[] temparr = temp.split("#");     			
    			String tempAA = temparr[0];    			
    			String tempBB = temparr[1];    			
    			String tempCC ;    			
    			String tempDD ;    			
    			String tempEE ;    			
    			String tempFF ;    			
    			String tempGG ;    			
    			if (temparr.length > 6) {
    				tempCC = temparr[2];	        			
        			tempDD = temparr[3];        			
        			tempEE = temparr[4];        			
        			tempFF = temparr[5];        			
        			tempGG = temparr[6];   						
    				adapter.add(new SampleItem(tempAA, tempEE, tempCC, tempDD, tempFF, tempGG, tempBB));
	        	}
	        	else {
	        		tempCC = "";		        			
	        		tempDD = "";	        			
	        		tempEE = "";	        			
	        		tempFF = "";	        			
	        		tempGG = "";	   						
	        		adapter.add(new SampleItem(tempAA, tempEE, tempCC, tempDD, tempFF, tempGG, tempBB));
	        		
	        	}
    		}
    		list.setAdapter(adapter);
        }   
            	
          
        }
	};
	 
	
   
  
	
	
	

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
	        super(context, 0);
	    }
	 
	     public View getView(int position, View convertView, ViewGroup parent) {
	        if (convertView == null) {
	            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_thlistsub, null);
	        }
	         
	        TextView title = convertView.findViewById(R.id.textView1);
	        title.setText(getItem(position).tag1);	       
	        title.setTextColor(Color.BLACK);
	        
	        TextView title2 = convertView.findViewById(R.id.textView2);
	        title2.setText(getItem(position).tag2);
	        title2.setTextColor(Color.GRAY);
	         
	        TextView title3 = convertView.findViewById(R.id.textView3);
	        title3.setText(getItem(position).tag3 + "°C");
	        if (getItem(position).tag5.equals("2") ) {
	        	title3.setTextColor(Color.RED);
	        }
	        else {
	        	title3.setTextColor(Color.BLACK);
	        }
	        
	        TextView title4 = convertView.findViewById(R.id.textView4);
	        title4.setText(getItem(position).tag4 + "%");
	        if (getItem(position).tag6.equals("2") ) {
	        	title4.setTextColor(Color.RED);
	        }
	        else {
	        	title4.setTextColor(Color.BLACK);
	        }
	        	       
	        
	        
	        return convertView;
	    }
	}
	   
	  
}
