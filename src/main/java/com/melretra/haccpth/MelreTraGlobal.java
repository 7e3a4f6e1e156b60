/*
 * Keeps session values in memory: center code, user ID, authority, name, image, push flag and
 * selected device MAC. Each value is mirrored to a preference store named "haccpth" through
 * SharePreferenceHelper. Each setter updates the field and writes the same key. Each getter
 * returns the cached field and reloads it from preferences only when the field is empty, so values
 * survive a process restart. The service namespace, URL and database name are also served here,
 * and the URL is read from preferences on every call.
 */
package com.melretra.haccpth;

import android.app.Application;
import android.content.IntentFilter;

public class MelreTraGlobal extends Application {

	/**
	 * An empty string doubles as "not yet loaded", so a value stored as empty causes a preference
	 * read on every getter call.
	 */
	private String strCenterCd="";
	private String strUserID="";      //로그인한 유저ID
	private String strAuthority="";      //로그인한 유저 권한
	private String strUserNm="";         //로그인한 유저닉네임
	private String strUserImage="";   //로그인한 유저이미지
	private String strPushYN="";      //수신동의여부
	private String strDiviceMac="";      //장비 맥주소

	private    final    String    dbName    = "haccpth.db";   

	private IntentFilter mFilter;




	@Override
	public void onCreate() {  //전역에서 가지고 있을 변수를 빈 값으로 초기화해줌 
		// Resetting every field to empty before super.onCreate makes the first getter call for
		// each value load it from preferences.
		strCenterCd="";
		strUserID="";
		strAuthority="";
		strUserNm="";
		strUserImage="";
		strPushYN="";
		strDiviceMac="";

		super.onCreate();




	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public void setstrCenterCd(String str){
		strCenterCd = str;
		SharePreferenceHelper helper = new SharePreferenceHelper(this);
		// The preference name is set before writing so the key lands in the same "haccpth" store
		// the getters read from.
		helper.setPreferenceName("haccpth");
		helper.setPreference("strCenterCd", str);
	}

	public String getstrCenterCd(){
		// After a restart the field is "", so this reads "strCenterCd" (for example "C01") and
		// caches it. Later calls return the cached value without reading preferences.
		if (strCenterCd.equals("")) {
			SharePreferenceHelper helper = new SharePreferenceHelper(this);
			helper.setPreferenceName("haccpth");
			strCenterCd = helper.getPreference("strCenterCd","");
		}
		return strCenterCd;
	}

	public void setstrUserID(String str){
		strUserID = str;
		SharePreferenceHelper helper = new SharePreferenceHelper(this);
		helper.setPreferenceName("haccpth");
		helper.setPreference("strUserID", str);
	}

	public String getstrUserID(){
		if (strUserID.equals("")) {
			SharePreferenceHelper helper = new SharePreferenceHelper(this);
			helper.setPreferenceName("haccpth");
			strUserID = helper.getPreference("strUserID","");
		}
		return strUserID;
	}

	public void setstrAuthority(String str){
		strAuthority = str;
		SharePreferenceHelper helper = new SharePreferenceHelper(this);
		helper.setPreferenceName("haccpth");
		helper.setPreference("strAuthority", str);
	}


	public String getstrAuthority(){
		if (strAuthority.equals("")) {
			SharePreferenceHelper helper = new SharePreferenceHelper(this);
			helper.setPreferenceName("haccpth");
			strAuthority = helper.getPreference("strAuthority","");
		}
		return strAuthority;
	}

	public void setstrUserNm(String str){
		strUserNm = str;
		SharePreferenceHelper helper = new SharePreferenceHelper(this);
		helper.setPreferenceName("haccpth");
		helper.setPreference("strUserNm", str);
	}

	public String getstrUserNm(){
		if (strUserNm.equals("")) {
			SharePreferenceHelper helper = new SharePreferenceHelper(this);
			helper.setPreferenceName("haccpth");
			strUserNm = helper.getPreference("strUserNm","");
		}
		return strUserNm;
	}



	public void setstrUserImage(String str){
		strUserImage = str;
		SharePreferenceHelper helper = new SharePreferenceHelper(this);
		helper.setPreferenceName("haccpth");
		helper.setPreference("strUserImage", str);
	}

	public String getstrUserImage(){
		if (strUserImage.equals("")) {
			SharePreferenceHelper helper = new SharePreferenceHelper(this);
			helper.setPreferenceName("haccpth");
			strUserImage = helper.getPreference("strUserImage","");
		}
		return strUserImage;
	}


	public void setstrPushYN(String str){
		// FragSetting writes "1" or "0" here and treats only "1" as enabled.
		strPushYN = str;
		SharePreferenceHelper helper = new SharePreferenceHelper(this);
		helper.setPreferenceName("haccpth");
		helper.setPreference("strPushYN", str);
	}

	public String getstrPushYN(){
		if (strPushYN.equals("")) {
			SharePreferenceHelper helper = new SharePreferenceHelper(this);
			helper.setPreferenceName("haccpth");
			strPushYN = helper.getPreference("strPushYN","");
		}
		return strPushYN;
	}

	public void setstrDiviceMac(String str){
		// Clearing with "" also writes "" to preferences, so the fallback read in getstrDiviceMac
		// returns empty as well.
		strDiviceMac = str;
		SharePreferenceHelper helper = new SharePreferenceHelper(this);
		helper.setPreferenceName("haccpth");
		helper.setPreference("strDiviceMac", str);
	}

	public String getstrDiviceMac(){
		if (strDiviceMac.equals("")) {
			SharePreferenceHelper helper = new SharePreferenceHelper(this);
			helper.setPreferenceName("haccpth");
			strDiviceMac = helper.getPreference("strDiviceMac","");
		}
		return strDiviceMac;
	}


	// WebService관련 내용들
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String URL = "http://203.0.113.10:5001/service/ws_mobile.asmx";

	public String getNAMESPACE() {
		return NAMESPACE;
	}

	/**
	 * A stored "strURL" value overrides the built-in address. It is read fresh on each call and
	 * never cached, so a changed value applies to the next service call.
	 */
	public String getURL() {
		SharePreferenceHelper helper = new SharePreferenceHelper(this);
		helper.setPreferenceName("haccpth");
		return helper.getPreference("strURL", URL);
	}
	
	/**
	 * Returns the fixed database file name held in dbName.
	 */
	public String getdbName() {			
		return dbName;
	}

}
