/*
 * Splash screen that tries to sign in automatically with the credentials saved in TB_Login, then
 * routes to the next screen. onCreate fixes portrait full-screen mode, prepares a non-cancelable
 * dialog whose button runs irun, fetches the push token and calls fnStart. Offline, or with no
 * saved row, it waits two seconds and irun opens LoginActivity. With a saved row, fnLogin sends it
 * through SoapHelper and mComplateListener decides the route. The autologin field carries the
 * routing state between these paths, and irun reads it to choose the next screen.
 */
package com.melretra.haccpth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.LinkedHashMap;

public class LogoActivity extends AppCompatActivity { // Loading activity

    /**
     * Starts at "0", so every path that does not reach a successful reply ends in LoginActivity.
     * Only the success branch of the listener sets it to "1".
     */
    private String autologin = "0";
    Handler h;
    AlertDialog.Builder alert;
    String sVersion, sMyVersion;
    private String refreshedToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Screen Rotate
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView, which is why this call precedes
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_logo);

        // Not cancelable, so a refusal message can only be left through its button. The button
        // then runs irun with autologin still "0", which opens LoginActivity.
        alert = new AlertDialog.Builder(this).setCancelable(false).setPositiveButton("확인", new
                DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        irun.run();
                    }
                });
        FirebaseMessaging.getInstance().subscribeToTopic("news");
        FirebaseInstanceId.getInstance().getToken();
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
        fnStart();

    }


    /**
     * Offline, it shows two toasts and schedules irun after 2 s. autologin is still "0" at that
     * point, so LoginActivity opens. Online, it goes straight to fnLogin.
     */
    private void fnStart(){
        if(!isOnline()) {
            Toast.makeText(this, "인터넷연결을확인하세요", Toast.LENGTH_SHORT).show();
            Toast.makeText(this, "앱을종료합니다.", Toast.LENGTH_SHORT).show();
            h = new Handler();
            h.postDelayed(irun, 2000);

        }else{

           fnLogin();

        }
    }

    /**
     * Reads the first saved row of TB_Login. If a row exists, it sends that row as the login
     * request and leaves routing to the listener. If the table is empty, it keeps autologin at "0"
     * and schedules irun after 2 s. The database is closed in finally, whichever branch ran.
     */
    private void fnLogin(){

        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        SQLiteDatabase db;
        MelreTraGlobal myApp = (MelreTraGlobal)getApplicationContext();
        String dbName = myApp.getdbName();
        db = openOrCreateDatabase(dbName,
                Context.MODE_PRIVATE,null);
        if(!db.isOpen()) {
            Toast.makeText(this,"DB Fail",Toast.LENGTH_SHORT).show();
            autologin = "0";
        }
        try{

            final String strSQL = "CREATE TABLE IF NOT EXISTS TB_Login (" +
                    "     userID    TEXT   , userPW   TEXT   , autoLogin   TEXT" +
                    ");";

            db.execSQL(strSQL);

            final String strSQL2 = "select userID, userPW, autoLogin from TB_Login";

            Cursor c  = db.rawQuery(strSQL2, null);
            c.moveToFirst();

            if(c.getCount() > 0) {

                String strUserid = c.getString(0);
                String strUserPw = c.getString(1);

                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                final String NAMESPACE = myApp.getNAMESPACE();
                final String URL= myApp.getURL();
                SoapHelper helper = new SoapHelper(this, "http://tempuri.org/P_SP_LoginUser", NAMESPACE, "P_SP_LoginUser", URL);
                helper.setMyEventListener(mComplateListener);

                final LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();

                parameters.put("UserID", strUserid);
                parameters.put("AccessPW", strUserPw);
                parameters.put("PushID", refreshedToken);

                // Kept on the helper alongside the parameters, so the listener can read back the
                // values that were sent.
                helper.setstrloginid(strUserid);
                helper.setstrPassword(strUserPw);
                helper.execute(parameters);

            }else{

                autologin = "0";

                h = new Handler();
                h.postDelayed(irun, 2000);
            }
            // execute returns at once and the call runs on the task's worker thread, so closing
            // the cursor and database here does not wait for the reply.
            c.close();




        } catch (SQLException e) {
            Toast.makeText(this,"로그인 정보 생성 실패",Toast.LENGTH_SHORT).show();
            autologin = "0";

        } finally {
            db.close();
        }



    }

    /**
     * On a connection failure it shows a toast, and irun opens LoginActivity after 2 s. On SUCCESS
     * "0" it shows MSG and waits for the dialog button. Otherwise it stores the user fields in the
     * application object, sets autologin to "1" and opens MainActivity after 2 s. Unlike the login
     * screen, it writes nothing back to TB_Login.
     */
    private SoapHelper.ComplateEventListener mComplateListener = new SoapHelper.ComplateEventListener() {
        @Override
        public void onComplateEvent(SoapHelper helper, boolean IsConn)
        {

            if(!IsConn) {
                Toast.makeText(LogoActivity.this, R.string.connection_fail, Toast.LENGTH_SHORT).show();
                h = new Handler();
                h.postDelayed(irun, 2000);
                return;
            }
            final String strSuccess = helper.fnGetField("SUCCESS");
            Log.i("logoActivity", "SUCCESS : " + strSuccess);
            String strMsg = helper.fnGetField("MSG");
            if (strSuccess.equals("0")) {
                alert.setMessage(strMsg);
                alert.show();


            } else {

                String strCenterCd = helper.fnGetField("CenterCd");
                String strUserID = helper.fnGetField("UserID");
                String strAuthority = helper.fnGetField("Authority");
                String strUserNm = helper.fnGetField("UserNm");
                String strUserImage = helper.fnGetField("UserImage");
                autologin = "1";
                MelreTraGlobal myApp = (MelreTraGlobal)getApplicationContext();
                myApp.setstrCenterCd(strCenterCd);
                myApp.setstrUserID(strUserID);
                myApp.setstrAuthority(strAuthority);
                myApp.setstrUserNm(strUserNm);
                myApp.setstrUserImage(strUserImage);

                Toast.makeText(LogoActivity.this, strUserNm + "님 반갑습니다.", Toast.LENGTH_SHORT).show();
                h = new Handler();
                h.postDelayed(irun, 2000);
            }
        }
    };

    /**
     * Removing any pending irun stops a scheduled navigation from starting another screen after
     * the user has already backed out. h is null until some path has scheduled irun.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (h != null)
            h.removeCallbacks(irun) ;
    }



    //로딩화면에서 인터넷 연결 확인
    private boolean isOnline() {
        // Same rule as the login screen: Wi-Fi connected or connecting counts as online, then the
        // mobile state decides, and a null network lookup counts as offline.
        try {
            ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (wifi != NetworkInfo.State.CONNECTED && wifi != NetworkInfo.State.CONNECTING) {
                NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
                if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }catch (NullPointerException ex){
            return false;
        }
        return true;
    }

    /**
     * Picks the next screen from autologin: "0" opens LoginActivity, "99" ends the process, and
     * any other value opens MainActivity.
     */
    Runnable irun=new Runnable() {
        public void run() {

            Intent i = null;

            if(autologin.equals("0"))
            {
                i = new Intent(LogoActivity.this, LoginActivity.class);
            }else if(autologin.equals("99")) {
                // killProcess ends this app's own process immediately, so the lines below are not
                // reached on this branch.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            else {
                i = new Intent(LogoActivity.this, MainActivity.class);
            }

            startActivity(i);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };



}
