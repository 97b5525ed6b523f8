/*
 * Drives the settings screen against a StandInDevice that connects during setup. For each command
 * it checks the frame the device received, the Config value read back from the answer, and the
 * row's status label. Setup builds MainActivity so its scan is running, then advertises. idle(0)
 * runs the posted scan result and the connect, discovery and notification steps that follow on the
 * main looper. Each test then taps views, moves the main looper clock forward with idle, and reads
 * the last frame received.
 */
package com.dortavan.dmsplusplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.dortavan.dmsplusplus.stubs.StandInDevice;
import com.dortavan.dmsplusplus.utils.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Each setting, sent from MainActivity with the stand-in device connected. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    private StandInDevice dms;
    private Activity activity;

    @Before
    public void connect() {
        // Config is static and shared across tests, so it is reset to keep earlier answers from
        // satisfying these asserts.
        Config.alert_switch = Config.sound_switch = Config.sensitivity_switch = 0;
        Config.gpioPulseWidth = Config.alert_speed_threshold = 0;
        dms = new StandInDevice();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // advertise only reaches scan callbacks already registered, so it must come after the
        // activity has started its scan.
        dms.advertise();
        idle(0);
    }

    private void idle(long millis) {
        // Moving the clock forward also runs delayed posts, such as the 3000 ms label timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private byte[] lastFrame() {
        return dms.received.get(dms.received.size() - 1);
    }

    /** Taps a view; the device must get {3, cmd, 1, value}, and the row's label go from updating to finished. */
    private void tapAndAnswer(int tapId, int labelId, int switchId, int cmd, int value) {
        view(tapId).performClick();
        // This assert runs before the looper idles, showing that the label changes as soon as the
        // click happens; after idle(0) the device's answer has arrived.
        assertEquals("Updating…", text(labelId));
        idle(0);
        assertArrayEquals(new byte[]{3, (byte) cmd, 1, (byte) value}, lastFrame());
        assertEquals("Finished", text(labelId));
        assertEquals(View.VISIBLE, view(labelId).getVisibility());
        assertTrue(((Switch) view(switchId)).isChecked());
    }

    private void gpsFix(float metresPerSecond) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(metresPerSecond);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle(0);
    }

    @Test
    public void alertModeFollowsTheDeviceAndSpeedModeSendsGpsSpeed() {
        tapAndAnswer(R.id.alert_open_layout, R.id.alert_updating, R.id.alert_open, 1, 1);
        assertEquals(1, Config.alert_switch);
        // Alert value 2 is the speed-related mode, after which GPS fixes are sent to the device.
        tapAndAnswer(R.id.alert_open_relate_speed, R.id.alert_updating, R.id.alert_open_relate_speed, 1, 2);
        assertEquals(2, Config.alert_switch);
        gpsFix(100); // 360 km/h = 256 + 104
        // Type 3, command 16, speed low byte first.
        assertArrayEquals(new byte[]{3, 16, 1, 104, 1}, lastFrame());

        tapAndAnswer(R.id.alert_off_layout, R.id.alert_updating, R.id.alert_off, 1, 0);
        assertEquals(0, Config.alert_switch);
        // 3000 ms after finishing, the label is hidden.
        idle(3000);
        assertEquals(View.GONE, view(R.id.alert_updating).getVisibility());
        // Once alert is off, a fix no longer adds a frame, which shows the speed mode has stopped
        // sending.
        int frames = dms.received.size();
        gpsFix(20);
        assertEquals(frames, dms.received.size());
    }

    @Test
    public void soundLevelFollowsTheDevice() {
        tapAndAnswer(R.id.sound_high_layout, R.id.sound_updating, R.id.sound_high, 5, 3);
        assertEquals(3, Config.sound_switch);
        tapAndAnswer(R.id.sound_off, R.id.sound_updating, R.id.sound_off, 5, 1);
        assertEquals(1, Config.sound_switch);
    }

    @Test
    public void sensitivityFollowsTheDeviceAndShowsTheGpioRange() {
        tapAndAnswer(R.id.sensitivity_medium_layout, R.id.sensitivity_updating, R.id.sensitivity_medium, 3, 2);
        assertEquals(2, Config.sensitivity_switch);
        idle(3000);
        // With sensitivity 2 the notice shows the 1~900 range.
        assertEquals("Input range 1~900 (ms)", text(R.id.gpio_notice));
    }

    @Test
    public void gpioPulseWidthAndAlertSpeedAreSentAndShown() {
        ((EditText) view(R.id.gpio_input)).setText("900");
        view(R.id.gpio_send_bt).performClick();
        idle(0);
        // Type 1, command 12; 900 = 0x0384, sent low byte first.
        assertArrayEquals(new byte[]{1, 12, 1, (byte) 0x84, 0x03}, lastFrame());
        // The send button itself shows the result and goes back to Send after 3000 ms.
        assertEquals("Success", text(R.id.gpio_send_bt));
        assertEquals(900, Config.gpioPulseWidth);
        assertEquals("900", text(R.id.gpio_input));
        idle(3000);
        assertEquals("Send", text(R.id.gpio_send_bt));

        ((EditText) view(R.id.alert_speed_threshold_input)).setText("600");
        view(R.id.alert_speed_threshold_send).performClick();
        idle(0);
        // Type 3, command 15; 600 = 0x0258 gives 0x58, 0x02.
        assertArrayEquals(new byte[]{3, 15, 1, 0x58, 0x02}, lastFrame());
        assertEquals("Finished", text(R.id.alert_speed_threshold_send));
        assertEquals(600, Config.alert_speed_threshold);
    }

    @Test
    public void silentRefusingOrLostDeviceShowsFailInRed() {
        // A silent device still takes the write, so only the missing answer causes the failure:
        // the label turns Fail at exactly 3000 ms, since it still reads Updating at 2999 ms.
        dms.goSilent();
        view(R.id.sensitivity_high_layout).performClick();
        idle(2999);
        assertEquals("Updating…", text(R.id.sensitivity_updating));
        idle(1);
        assertEquals("Fail", text(R.id.sensitivity_updating));
        assertEquals(activity.getColor(R.color.red), ((TextView) view(R.id.sensitivity_updating)).getCurrentTextColor());
        // Another 3000 ms after Fail, the label is hidden.
        idle(3000);
        assertEquals(View.GONE, view(R.id.sensitivity_updating).getVisibility());

        // A refused write fails at once, with the label still visible.
        dms.refuseWrites();
        view(R.id.sound_low_layout).performClick();
        idle(0);
        assertEquals("Fail", text(R.id.sound_updating));
        assertEquals(View.VISIBLE, view(R.id.sound_updating).getVisibility());

        dms.disconnect();
        // Waits out the earlier labels' timers so the next command starts from a clean state.
        idle(3000);
        view(R.id.alert_open_layout).performClick();
        idle(0);
        assertEquals("Fail", text(R.id.alert_updating));
        // After a disconnect the command fails through the not-connected path, and the label ends
        // hidden.
        assertEquals(View.GONE, view(R.id.alert_updating).getVisibility());
    }
}
