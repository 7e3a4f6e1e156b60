/*
 * Hosts one of three fragments in the single container view, chosen by index in onFragSelect, maps
 * the three options-menu items onto those indices and opens on the readings screen.
 */
package com.melretra.haccpth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only on a fresh start: after recreation the fragment manager restores the fragment that
        // was showing, and replacing it here would discard that state.
        if (savedInstanceState == null) {
            onFragSelect(0);
        }
    }

    // 0: 온습도 현황, 1: 장비 목록, 2: 알람 설정
    public void onFragSelect(int n) {
        Fragment fragment;
        if (n == 1) {
            fragment = FragTHList.newInstance();
        } else if (n == 2) {
            fragment = FragSetting.newInstance();
        } else {
            fragment = FragTHListSub.newInstance();
        }
        // replace drops whatever fragment the container holds, and commit runs the transaction
        // later on the main thread, not before this method returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_readings) {
            onFragSelect(0);
        } else if (id == R.id.menu_devices) {
            onFragSelect(1);
        } else if (id == R.id.menu_setting) {
            onFragSelect(2);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
