/*
 * Presents the manual sign-in screen. On creation it makes sure the local TB_Login table exists
 * and pre-fills the two fields from its first row, then subscribes to the push topic and keeps the
 * device token. The button or the keyboard's login action runs attemptLogin, which checks
 * connectivity and field contents before fnLogin hands the user ID, password and token to a
 * SoapHelper task. The task later calls mComplateListener on the main thread. On a success reply
 * the listener copies the returned user fields into the application object, replaces the stored
 * credentials with the ones just sent, and after 300 ms irun opens MainActivity.
 */
package com.melretra.haccpth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.LinkedHashMap;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity  {
    private static final int REQUEST_READ_CONTACTS = 0;

    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;

    /**
     * Shared dialog builder with a single dismiss button. The listener sets its message from the
     * server's MSG field and shows it when a login is refused.
     */
    AlertDialog.Builder alert;
    Handler h;
    /**
     * Push token read in onCreate and sent as the PushID parameter of every login request from
     * this screen.
     */
    private String refreshedToken;

    /**
     * Posted with a 300 ms delay after a successful login. finish removes this screen from the
     * back stack, so Back from MainActivity does not return here, and the fade pair replaces the
     * default transition.
     */
    Runnable irun=new Runnable() {

        public void run() {
            Intent i = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(i);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmailView = findViewById(R.id.email);

        mPasswordView = findViewById(R.id.password);
        // Treats either the layout's custom login action or IME_NULL as a submit. Returning true
        // consumes the event; any other action is left to the default handling.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mEmailSignInButton = findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        alert = new AlertDialog.Builder(this).setPositiveButton("확인", new
                DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Must run after both views are bound, because it writes saved credentials into them.
        fnMakingDB();
        FirebaseMessaging.getInstance().subscribeToTopic("news");
        FirebaseInstanceId.getInstance().getToken();

        refreshedToken = FirebaseInstanceId.getInstance().getToken();


    }
    /**
     * Opens the private database named by the application object and creates TB_Login if it is
     * missing. When the table has at least one row, it copies that row's userID and userPW into
     * the fields. An SQLException is reported with a toast, and the finally block closes the
     * database in either case.
     */
    private void fnMakingDB(){
        SQLiteDatabase db;
        MelreTraGlobal myApp = (MelreTraGlobal)getApplicationContext();
        String dbName = myApp.getdbName();
        db = openOrCreateDatabase(dbName,
                Context.MODE_PRIVATE,null);
        if(!db.isOpen())
            Toast.makeText(this,"DB Fail",Toast.LENGTH_SHORT).show();
        try{
            final String strSQL = "CREATE TABLE IF NOT EXISTS TB_Login (" +
                    "     userID    TEXT   , userPW   TEXT   , autoLogin   TEXT" +
                    ");";

            db.execSQL(strSQL);

            final String strSQL2 = "select userID, userPW, autoLogin from TB_Login";

            Cursor c  = db.rawQuery(strSQL2, null);
            // moveToFirst positions the cursor before getString. With zero rows the count check
            // skips the reads, so nothing is read from an empty cursor.
            c.moveToFirst();

            if(c.getCount() > 0) {

                final String strUserid = c.getString(0);
                final String strUserPw = c.getString(1);
                mEmailView.setText(strUserid);
                mPasswordView.setText(strUserPw);

            }
            c.close();

        } catch (SQLException e) {
            Toast.makeText(this,"로그인 정보 생성 실패",Toast.LENGTH_SHORT).show();

        } finally {
            db.close();
        }

    }



    /**
     * Returns true when Wi-Fi is connected or connecting, and otherwise falls back to the mobile
     * network state. If either getNetworkInfo lookup yields null, the resulting
     * NullPointerException is caught and the device counts as offline.
     */
    private boolean isOnline() {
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
        // Reached only when Wi-Fi is connected or connecting.
        return true;
    }



    /**
     * Offline, it only shows a toast and sends nothing. Online, it clears old errors and validates
     * the two fields before calling fnLogin.
     */
    private void attemptLogin() {
        if(!isOnline()) {

            Toast.makeText(this, "인터넷연결을확인하세요", Toast.LENGTH_SHORT).show();
        }else {
            mEmailView.setError(null);
            mPasswordView.setError(null);

            String email = mEmailView.getText().toString();
            String password = mPasswordView.getText().toString();
            View focusView = null;
            boolean cancel = false;
            // A non-empty password of three characters or fewer, e.g. "abc", is flagged here. An
            // empty password is handled by the required-field branch below instead.
            if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
                mPasswordView.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordView;
                cancel = true;
            }

            if (TextUtils.isEmpty(email)) {
                mEmailView.setError(getString(R.string.error_field_required));
                focusView = mEmailView;
                // An empty email returns immediately after setting its error. No focus change
                // happens and no request is sent, even if the password was also flagged.
                return;
            } else if (TextUtils.isEmpty(password)) {
                mPasswordView.setError(getString(R.string.error_field_required));
                focusView = mPasswordView;
                cancel = true;
            }


            // cancel is set only by the two password checks, both of which set focusView to the
            // password field, so focusView is that field whenever this branch runs.
            if (cancel) {
                focusView.requestFocus();
            } else {
                fnLogin();

            }
        }
    }

    /**
     * Builds a request for the P_SP_LoginUser operation, taking the endpoint and namespace from
     * the application object. It passes UserID, AccessPW and PushID in that insertion order and
     * starts the task. It returns true at once, because the outcome arrives later through
     * mComplateListener.
     */
    private boolean fnLogin(){
        // Replaces the thread policy with one that permits all operations, so StrictMode does not
        // flag work done on this thread.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        MelreTraGlobal myApp = (MelreTraGlobal)getApplicationContext();
        final String strUserid = mEmailView.getText().toString();
        final String strUserPw = mPasswordView.getText().toString();

        final String NAMESPACE = myApp.getNAMESPACE();
        final String URL= myApp.getURL();
        SoapHelper helper = new SoapHelper(this, "http://tempuri.org/P_SP_LoginUser", NAMESPACE, "P_SP_LoginUser", URL);
        helper.setMyEventListener(mComplateListener);

        final LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();

        parameters.put("UserID", strUserid);
        parameters.put("AccessPW", strUserPw);
        parameters.put("PushID", refreshedToken);

        // The sent ID and password are also kept on the helper, so the listener saves exactly what
        // was sent even if the fields change while the request runs.
        helper.setstrloginid(strUserid);
        helper.setstrPassword(strUserPw);
        helper.execute(parameters);
        return true;

    }

    /**
     * Accepts four or more characters: "abcd" passes, "abc" fails.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 3;
    }



    /**
     * A failed connection only shows a toast. SUCCESS "0" shows the server's MSG in the dialog.
     * Any other value is treated as success, including the empty string that fnGetField returns
     * when the field is absent.
     */
    private SoapHelper.ComplateEventListener mComplateListener = new SoapHelper.ComplateEventListener() {
        @Override
        public void onComplateEvent(SoapHelper helper, boolean IsConn)
        {

            if(!IsConn) {
                Toast.makeText(LoginActivity.this, R.string.connection_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            final String strSuccess = helper.fnGetField("SUCCESS");
            Log.i("logoActivity", "SUCCESS : " + strSuccess);
            String strMsg = helper.fnGetField("MSG");
            // fnGetField returns "" rather than null on any failure, so equals is always called on
            // a real string.
            if (strSuccess.equals("0")) {
                alert.setMessage(strMsg);
                alert.show();


            } else {

                String strCenterCd = helper.fnGetField("CenterCd");
                String strUserID = helper.fnGetField("UserID");
                String strAuthority = helper.fnGetField("Authority");
                String strUserNm = helper.fnGetField("UserNm");
                String strUserImage = helper.fnGetField("UserImage");
                MelreTraGlobal myApp = (MelreTraGlobal)getApplicationContext();
                myApp.setstrCenterCd(strCenterCd);
                myApp.setstrUserID(strUserID);
                myApp.setstrAuthority(strAuthority);
                myApp.setstrUserNm(strUserNm);
                myApp.setstrUserImage(strUserImage);
                SQLiteDatabase db;
                String dbName = myApp.getdbName();
                db = openOrCreateDatabase(dbName,
                        Context.MODE_PRIVATE,null);

                // Deleting every row first leaves exactly one saved login after the insert. That
                // row is what fnMakingDB and the splash screen read back.
                final String strSQL = "delete from TB_Login";
                db.execSQL(strSQL);

                final String strUserid = helper.getstrloginid();
                final String strUserPw = helper.getstrPassword();
                // autoLogin is written as '1' and bound values fill the ID and password. The
                // readers in these files select the column but use only the first two.
                final String strSQL2 = "insert into TB_Login ( userID, userPW, autoLogin ) " +
                        " values (?, ?, '1' );";
                db.execSQL(strSQL2, new Object[]{strUserid, strUserPw});
                db.close();
                Toast.makeText(LoginActivity.this, strUserNm + "님 반갑습니다.", Toast.LENGTH_SHORT).show();
                h = new Handler();
                // A new Handler created here posts irun to this main thread's queue, to run 300 ms
                // later.
                h.postDelayed(irun, 300);
            }
        }
    };

}
