/*
 * Starts the app: creates the BLE service object, starts scanning for the device, and shows the
 * settings fragment over the whole content area.
 */
package com.dortavan.dmsplusplus;

import android.app.Activity;
import android.os.Bundle;

import com.dortavan.dmsplusplus.ble.DrivermateService;
import com.dortavan.dmsplusplus.utils.Config;

public class MainActivity extends Activity {

    /**
     * Static handle to the most recently created activity, which StartApp uses to reach the
     * service.
     */
    public static MainActivity mainActivity;
    private DrivermateService drivermateService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        drivermateService = new DrivermateService(this);
        drivermateService.startScan();
        Config.currentFragmentID = R.id.nav_settings;
        getFragmentManager().beginTransaction().replace(android.R.id.content, new NewSettingsFragment()).commit();
    }

    public DrivermateService getDrivermateService() {
        return drivermateService;
    }
}
