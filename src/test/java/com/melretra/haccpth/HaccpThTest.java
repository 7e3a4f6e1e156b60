/*
 * Runs the app's screens under Robolectric against a local SOAP server that is started fresh for
 * each test. The tests cover start-up and auto-login, login and its field rules, the menu, the
 * device and reading lists, and the alarm setting. Before each test the server's URL is written to
 * the strURL preference. The tests then drive activities and fragments directly and wait for
 * network answers by spinning the main looper until no TransDialog is showing. Results are read
 * back from views, toasts, dialogs, the TB_Login table and the haccpth preferences.
 */
package com.melretra.haccpth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.ksoap2.serialization.SoapObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wsmobile.WsMobileService;

@RunWith(RobolectricTestRunner.class)
public class HaccpThTest {
    /**
     * MAC of the device in the first list row; the list test expects a tap on row 0 to store
     * exactly this value as the selected device.
     */
    private static final String FRIDGE = "00:1A:2B:3C:4D:01";

    private WsMobileService service;
    /**
     * The Robolectric application cast to MelreTraGlobal, whose getters and setters hold the
     * logged-in user, the centre and the selected device that the screens share.
     */
    private MelreTraGlobal app;

    /**
     * A new server per test listens on a new port, so the URL is written again before any activity
     * is built.
     */
    @Before
    public void startService() throws Exception {
        service = WsMobileService.start();
        app = (MelreTraGlobal) RuntimeEnvironment.getApplication();
        setURL(service.url());
    }

    /**
     * Waits for pending calls first, so no request is still in flight against the server when it
     * shuts down.
     */
    @After
    public void stopService() {
        awaitCalls();
        service.stop();
    }

    // --- job 1: start and auto-login

    @Test
    public void startWithoutSavedLoginOpensLoginScreen() {
        // setup runs create, start and resume; right after it no next activity is expected, and
        // the switch to login should appear only once the looper clock moves two seconds.
        Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        assertNull(shadowOf(logo).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startWithSavedLoginLogsInAndOpensMainScreen() {
        // A saved row marked for auto-login should make the logo screen log in by itself; the
        // welcome toast and the centre code from the reply are expected before the timed switch to
        // the main screen.
        saveLogin("admin", "1234");
        Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        awaitCalls();
        assertEquals("관리자님 반갑습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("C001", app.getstrCenterCd());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startWithRefusedOrUnreachableLoginOpensLoginScreen() throws Exception {
        // 9999 matches no user, so the service answers SUCCESS 0, and the test expects an alert
        // whose positive button leads to the login screen.
        saveLogin("admin", "9999");
        Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        awaitCalls();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());

        // Second case: with nothing listening, the looper clock must run past the retry timer
        // before the login screen is expected.
        setUnreachableURL();
        Activity offline = Robolectric.buildActivity(LogoActivity.class).setup().get();
        awaitConnectionFail();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void soapRowsAreReadOneAfterAnother() {
        // No request is sent, because the reply is set directly on _response with a schema
        // property ahead of two Table rows.
        SoapHelper helper = new SoapHelper(app, "", "", "", "");
        helper._response = new SoapObject().addProperty("schema", "")
                .addProperty("Table", new SoapObject().addProperty("Nm", "냉장실"))
                .addProperty("Table", new SoapObject().addProperty("Nm", "냉동실"));
        // The first row is expected to be the first Table, past the leading schema property;
        // fnNextRow returns false after the last row, and fnLastRow can still move back to it.
        assertTrue(helper.fnFirstRow());
        assertEquals("냉장실", helper.fnGetField("Nm"));
        assertTrue(helper.fnNextRow());
        assertEquals("냉동실", helper.fnGetField("Nm"));
        assertFalse(helper.fnNextRow());
        assertTrue(helper.fnLastRow());
        assertEquals("냉동실", helper.fnGetField("Nm"));
    }

    // --- job 2: log in, and the rules it rests on

    @Test
    public void loginStoresUserAndSavesIt() {
        // The call starts on the button tap; awaitCalls spins the looper until its reply has been
        // handled.
        Activity login = login("admin", "1234");
        awaitCalls();
        assertEquals("관리자님 반갑습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("admin", app.getstrUserID());
        assertEquals("관리자", app.getstrUserNm());
        assertEquals("C001", app.getstrCenterCd());
        // Opens the app's own database by the name getdbName returns, to check the row written
        // after a successful login.
        SQLiteDatabase db = app.openOrCreateDatabase(app.getdbName(), Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery("select userID, userPW from TB_Login", null);
        assertTrue(c.moveToFirst());
        assertEquals("admin", c.getString(0));
        assertEquals("1234", c.getString(1));
        c.close();
        db.close();
        // The switch to the main screen is expected only after the clock moves 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // the next login screen fills in the saved id and password
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("admin", ((TextView) again.findViewById(R.id.email)).getText().toString());
        assertEquals("1234", ((TextView) again.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void loginFieldsAreCheckedBeforeAnyCall() {
        // Each login call builds a new LoginActivity, so an error from one attempt cannot carry
        // into the next.
        String required = app.getString(R.string.error_field_required);
        Activity login = login("", "1234");
        assertEquals(required, ((EditText) login.findViewById(R.id.email)).getError().toString());
        login = login("admin", "");
        assertEquals(required, ((EditText) login.findViewById(R.id.password)).getError().toString());
        // A three-character password is refused, while the four-character 1234 passes in the other
        // tests.
        login = login("admin", "123");
        assertEquals(app.getString(R.string.error_invalid_password),
                ((EditText) login.findViewById(R.id.password)).getError().toString());
        // No dialog was shown at all, so none of the three attempts opened the progress dialog
        // that a call shows.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void refusedLoginShowsServiceMessage() {
        // The alert text is the MSG field of the reply, and the user id stays empty because a
        // refused login stores nothing.
        login("admin", "9999");
        awaitCalls();
        assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", app.getstrUserID());
    }

    @Test
    public void unreachableServiceToastsConnectionFail() throws Exception {
        // Login against a closed port must end in the connection_fail toast once the retry timer
        // runs out.
        setUnreachableURL();
        login("admin", "1234");
        awaitConnectionFail();
    }

    // --- job 3: the main screen and its menu

    @Test
    public void menuItemsShowTheirFragments() {
        // The main screen opens on index 0, the readings fragment.
        MainActivity main = startMain();
        assertTrue(shown(main) instanceof FragTHListSub);
        shadowOf(main).clickMenuItem(R.id.menu_devices);
        assertTrue(shown(main) instanceof FragTHList);
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        assertTrue(shown(main) instanceof FragSetting);
        shadowOf(main).clickMenuItem(R.id.menu_readings);
        assertTrue(shown(main) instanceof FragTHListSub);
    }

    // --- job 4: device list

    @Test
    public void deviceListShowsCentreDevicesAndATapOpensTheirReadings() {
        // Centre C001 has three devices; tapping row 0 should store its MAC, switch to the
        // readings fragment and show that device's two readings.
        MainActivity main = startMain();
        main.onFragSelect(1);
        ListView list = awaitList(main);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("냉장실", text(list, 0, R.id.textView1));

        shadowOf(list).performItemClick(0);
        assertEquals(FRIDGE, app.getstrDiviceMac());
        assertTrue(shown(main) instanceof FragTHListSub);
        assertEquals(2, awaitList(main).getAdapter().getCount());

        main.onFragSelect(1);
        awaitList(main);
        // button3 should clear the selected MAC, after which a three-row list is expected again.
        main.findViewById(R.id.button3).performClick();
        assertEquals("", app.getstrDiviceMac());
        assertEquals(3, awaitList(main).getAdapter().getCount());
    }

    @Test
    public void rowsShowNoReadingYetAndOutOfRangeInRed() {
        MainActivity main = startMain();
        main.onFragSelect(1);
        ListView list = awaitList(main);
        // 냉장실 6.1°C lies above 0-5: red; 48% within 30-70
        assertEquals("6.1°C", text(list, 0, R.id.textView3));
        assertEquals(Color.RED, color(list, 0, R.id.textView3));
        assertEquals(Color.GRAY, color(list, 0, R.id.textView4));
        // 냉동실 75% lies above 20-60
        assertEquals(Color.GRAY, color(list, 1, R.id.textView3));
        assertEquals(Color.RED, color(list, 1, R.id.textView4));
        // 창고 has no reading yet
        assertEquals("창고", text(list, 2, R.id.textView1));
        assertEquals("°C", text(list, 2, R.id.textView3));
        assertEquals("", text(list, 2, R.id.textView2));
    }

    // --- job 5: readings

    @Test
    public void readingsOfOneDeviceNewestFirstAndOfAll() {
        // The MAC is set before the main screen is built, so its first readings call is for this
        // device alone.
        app.setstrDiviceMac(FRIDGE);
        MainActivity main = startMain();
        ListView list = awaitList(main);
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: the server sorts the chosen readings by their time text in descending
        // order, so row 0 is the latest.
        assertEquals("2026-12-17 10:00", text(list, 0, R.id.textView2));
        assertEquals("3.2°C", text(list, 1, R.id.textView3));
        // 3.2°C lies within range, so it is drawn black here, not the gray that the device list
        // uses for in-range values.
        assertEquals(Color.BLACK, color(list, 1, R.id.textView3));

        // An empty MAC asks for every reading of the centre, three across its devices.
        app.setstrDiviceMac("");
        main.onFragSelect(0);
        list = awaitList(main);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("냉동실", text(list, 1, R.id.textView1));
    }

    // --- job 6: alarm setting

    @Test
    public void alarmSettingSavesTheFlag() {
        MainActivity main = startMain();
        main.onFragSelect(2);
        // idle runs the pending fragment transaction, so the checkbox exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox box = main.findViewById(R.id.checkBox);
        assertFalse(box.isChecked());
        box.setChecked(true);
        main.findViewById(R.id.button2).performClick();
        // The flag is stored as the string "1" or "0" under strPushYN in the haccpth preferences.
        assertEquals("1", saved("strPushYN"));
        assertEquals("알람설정을 변경하셨습니다.", ShadowToast.getTextOfLatestToast());

        main.onFragSelect(2);
        shadowOf(Looper.getMainLooper()).idle();
        box = main.findViewById(R.id.checkBox);
        assertTrue(box.isChecked());
        box.setChecked(false);
        main.findViewById(R.id.button2).performClick();
        assertEquals("0", saved("strPushYN"));

        // clearPreference on the same haccpth file must report success and leave strPushYN unset.
        SharePreferenceHelper prefs = new SharePreferenceHelper(app);
        prefs.setPreferenceName("haccpth");
        assertTrue(prefs.clearPreference());
        assertNull(saved("strPushYN"));
    }

    // --- helpers

    private String saved(String key) {
        // Mode 0 is MODE_PRIVATE, and the null default means the key is absent.
        return app.getSharedPreferences("haccpth", 0).getString(key, null);
    }

    private void setURL(String url) {
        // commit writes synchronously, so the URL is in place before the next activity reads it.
        app.getSharedPreferences("haccpth", 0).edit().putString("strURL", url).commit();
    }

    private void saveLogin(String id, String password) {
        SQLiteDatabase db = app.openOrCreateDatabase(app.getdbName(), Context.MODE_PRIVATE, null);
        // Creates TB_Login if the app has not done so yet, with the columns the login test reads
        // back, and marks the row with autoLogin 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS TB_Login (userID TEXT, userPW TEXT, autoLogin TEXT)");
        db.execSQL("insert into TB_Login (userID, userPW, autoLogin) values (?, ?, '1')", new Object[]{id, password});
        db.close();
    }

    /** SoapHelper retries until its 10-second timer runs out on the main looper's clock. */
    private void awaitConnectionFail() {
        // Each poll moves the looper clock 11 seconds, past the 10-second timer, and polling goes
        // on until any toast appears; only then is its text checked.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            return ShadowToast.shownToastCount() > 0;
        });
        assertEquals(app.getString(R.string.connection_fail), ShadowToast.getTextOfLatestToast());
    }

    /** Points the app at a port that was free a moment ago and has nothing listening. */
    private void setUnreachableURL() throws Exception {
        // Port 0 lets the system pick a free port, and try-with-resources closes the socket before
        // the URL is used, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            setURL("http://127.0.0.1:" + closed.getLocalPort() + "/service/ws_mobile.asmx");
        }
    }

    private Activity login(String id, String password) {
        // Does not wait for the call; callers either await it or check field errors straight away.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.email)).setText(id);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return login;
    }

    private MainActivity startMain() {
        // Set directly instead of logging in, because the server filters devices and readings by
        // the CenterCd it receives.
        app.setstrCenterCd("C001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitList(main);
        return main;
    }

    private static Fragment shown(AppCompatActivity activity) {
        // Transactions passed to commit run on the main looper, so the looper is idled before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the main looper until no TransDialog shows, that is until every SOAP call has answered. */
    static void awaitCalls() {
        await(() -> {
            // ShadowDialog keeps every dialog shown so far, so only a TransDialog that is still
            // showing marks a call as unanswered.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof TransDialog && d.isShowing()) return false;
            }
            return true;
        });
    }

    private static ListView awaitList(MainActivity main) {
        // The first idle lets the fragment create its view and start its call, and awaitCalls then
        // waits for the answer.
        shadowOf(Looper.getMainLooper()).idle();
        awaitCalls();
        ListView list = main.findViewById(R.id.listView);
        assertTrue(list.getAdapter() != null);
        return list;
    }

    private static void await(BooleanSupplier done) {
        // The deadline is wall-clock time, 10000 ms ahead, because the SOAP answer comes over a
        // real socket and not on the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        // As a do-while, the loop idles and sleeps 10 ms at least once before done is checked, and
        // it checks the deadline on each pass, so there are about a thousand passes at most.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (!done.getAsBoolean());
    }

    private static View row(ListView list, int position) {
        // A null convertView has the adapter build a fresh row each time, so the row reflects the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static int color(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getCurrentTextColor();
    }
}
