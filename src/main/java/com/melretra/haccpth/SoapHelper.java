/*
 * Runs one SOAP 1.1 call as an AsyncTask. The caller constructs it with the action, namespace,
 * method and URL, sets a completion listener and passes an ordered parameter map to execute.
 * doInBackground repeats the call until it succeeds or a ten-second CountDownTimer flags a
 * timeout, and keeps the parsed reply in _response. onPostExecute closes the progress dialog and
 * reports the result to the listener. The field and row methods then read from _response, either
 * at its top level or at a row chosen by the row-cursor methods.
 */
package com.melretra.haccpth;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapHelper extends AsyncTask<LinkedHashMap<String, Object>, Void, Void> {

    private Context _context;
    private String _strStats = "";
    private Object _tag;
    private boolean _show = true;
    /**
     * Not sent by the task itself; carried only so the listener can read back the values the
     * caller sent.
     */
    public String strloginid = "";              // 아이디
    public String strPassword = "";

    private final String TAG = "SoapHelper";


    private String SOAP_ACTION = "";
    private String NAMESPACE = "";
    private String METHOD_NAME = "";
    private String URL = "";

    private TransDialog progressDialog;
    /**
     * Result of the most recent attempt. It is passed to the listener, then reset to false after
     * each completion.
     */
    private boolean IS_CONNECT = false;

    public Object getTag() {
        return _tag;
    }

    public void setTag(Object obj) {
        _tag = obj;
    }

    public SoapHelper(Context context, String SOAP_ACTION, String NAMESPACE, String METHOD_NAME, String URL) {
        _context = context;

        this.SOAP_ACTION = SOAP_ACTION;
        this.NAMESPACE = NAMESPACE;
        this.METHOD_NAME = METHOD_NAME;
        this.URL = URL;
    }

    public String getStats() {
        return _strStats;
    }

    public void setStats(String stats) {
        _strStats = stats;
    }

    public void setShowDialog(boolean show) {
        _show = show;
    }

    public String getstrloginid() { return strloginid; }

    public void setstrloginid(String loginid) { strloginid = loginid; }

    public String getstrPassword() { return strPassword; }

    public void setstrPassword(String Password) { strPassword = Password; }

    public interface ComplateEventListener {
        public void onComplateEvent(SoapHelper helper, boolean IsConn);
    }

    public void setMyEventListener(ComplateEventListener listener) {
        _listener = listener;
    }
    /**
     * Starts as an empty object, so fnGetCount returns 0 until a reply has been stored.
     */
    SoapObject _response = new SoapObject();    // 데이터 받아서 해당 안에 담음.
    /**
     * Returns true only when the call completes and its reply casts to SoapObject. Any exception
     * yields false and leaves _response unchanged, whether from the 10000 ms transport timeout or
     * a reply that is not a SoapObject.
     */
    private boolean getSoapRequest(LinkedHashMap<String, Object> parameters) {

        // SOAP 호출 SoapObject (NAMESPACE, METHOD_NAME) 객체 생성
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        try {
            // 날릴때 parameter 부분
            addParameters(parameters, request);
            // SOAP Envelop 설정
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            // SOAP 호출 [SoapObject (NAMESPACE, METHOD_NAME)] 객체를 Envelop에 설정
            envelope.setOutputSoapObject(request);
            // SOAP과 HTTP Protocol 사용
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10000);
            androidHttpTransport.debug = true;
            //Web Method Call

            androidHttpTransport.call(SOAP_ACTION, envelope);

            //Get the SOAP Response
            _response = (SoapObject) envelope.getResponse();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public int fnGetCount() {
        return _response.getPropertyCount();
    }

    /**
     * Row r lives at property index r + 1, so index 0 is never treated as a row. Returns true only
     * if that property exists and is itself a SoapObject. For example, with three properties, rows
     * 0 and 1 exist.
     */
    public boolean fnFirstRow() {
        _nRow = 0;

        int nIdx = _nRow + 1;
        if (nIdx >= fnGetCount()) return false;
        Object obj = _response.getProperty(nIdx);

        if (obj instanceof SoapObject) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * _nRow advances even when this returns false. After the last row it therefore points past the
     * end, and fnGetField yields "" for every name.
     */
    public boolean fnNextRow() {
        _nRow++;

        int nIdx = _nRow + 1;
        if (nIdx >= fnGetCount()) return false;
        Object obj = _response.getProperty(nIdx);

        if (obj instanceof SoapObject) {
            return true;
        } else {
            return false;
        }
    }

    public boolean fnLastRow() {
        // With a count of 5 the last row is 3, at index 4. Counts of 0, 1 or 2 clamp to row 0; for
        // 0 or 1 the index check then returns false.
        _nRow = Math.max(fnGetCount() - 2, 0);

        int nIdx = _nRow + 1;
        if (nIdx >= fnGetCount()) return false;
        Object obj = _response.getProperty(nIdx);

        if (obj instanceof SoapObject) {
            return true;
        } else {
            return false;
        }
    }



    /**
     * Reads from the whole reply while _nRow is negative, and from the current row otherwise. The
     * literal "anyType{}" is turned into "". Any failure, such as a missing field, a non-row
     * property or an out-of-range row, also yields "", so callers never receive null.
     */
    public String fnGetField(String strFieldName) {
        String strValue = "";
        try {
            SoapObject row = _nRow < 0 ? _response : (SoapObject) _response.getProperty(_nRow + 1);
            strValue = row.getProperty(strFieldName).toString();
            if (strValue.equals("anyType{}")) strValue = "";
        } catch (Exception ex) {
            strValue = "";
        }
        return strValue;
    }

    /**
     * LinkedHashMap iterates in insertion order, so properties reach the request in the order the
     * caller put them.
     */
    private void addParameters(LinkedHashMap<String, Object> parameters, SoapObject request) {
        Iterator<Map.Entry<String, Object>> it = parameters.entrySet().iterator();    // Hashmap 리스트 형식으로 읽기
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();                                            // 파라메터 명
            request.addProperty(entry.getKey(), entry.getValue());                             // 파라메터 내용
        }
    }


    /**
     * -1 means no row has been selected, which makes fnGetField read the top level of the reply.
     */
    private int _nRow = -1;

    /**
     * Runs on the main thread before the background work. When _show is true, it creates the
     * dialog once per helper, lets the user cancel it, and shows it.
     */
    @Override
    protected void onPreExecute() {
        if (_show) {
            if (progressDialog == null) {
                progressDialog = new TransDialog(_context);
                progressDialog.setCancelable(true);
            }
            progressDialog.show();
        }

        super.onPreExecute();
    }

    ComplateEventListener _listener = null;

    @Override
    protected Void doInBackground(LinkedHashMap<String, Object>... args) {
        //countdown timer start
        _timer.start();

        // Only the first map is used; any further arguments are ignored.
        LinkedHashMap<String, Object> arg = args[0];

        IS_CONNECT = getSoapRequest(arg);

        // Retries immediately after each failure and checks the timeout flag only after each
        // retry. At least two attempts are made when the first fails, and the loop can overrun ten
        // seconds by up to one transport timeout.
        while (IS_CONNECT == false) {
            Log.d(TAG, "recall");

            IS_CONNECT = getSoapRequest(arg);

            if (_isTimerFinish)
                return null;
        }

        // 연결 됨
        Log.d(TAG, "Countdown Timer cancel");
        // Cancelling stops onFinish from firing later and setting _isTimerFinish after a success.
        _timer.cancel();

        return null;
        }

    /**
     * Written from the timer's callbacks and read by the loop on the worker thread; volatile makes
     * that write visible to the loop.
     */
    private volatile boolean _isTimerFinish = false;

    /**
     * Runs for 10000 ms in 1000 ms ticks, and onFinish is what raises the flag. The field
     * initializer starts it when the helper is built; the start call in doInBackground sets a
     * fresh ten-second deadline from that point.
     */
    CountDownTimer _timer = new CountDownTimer(10000, 1000) {

        public void onTick(long millisUntilFinished) {
            if (_isTimerFinish) {
                _timer.cancel();
                _isTimerFinish = true;
            }
        }

        public void onFinish() {
            _isTimerFinish = true;
            Log.d(TAG, "Countdown Timer finish");
        }
    }.start();



    /**
     * When a dialog is used, the listener is called only if the dialog is still showing, so
     * cancelling the dialog suppresses the callback. Without a dialog, the listener is called
     * whenever one is set. Both flags are reset afterwards.
     */
    @Override
    protected void onPostExecute(Void p) {
        if (_show) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();

                if (_listener != null)
                    _listener.onComplateEvent(this, IS_CONNECT);
            }
        } else {
            if (_listener != null)
                _listener.onComplateEvent(this, IS_CONNECT);
        }

        IS_CONNECT = false;
        _isTimerFinish = false;
    }
}
