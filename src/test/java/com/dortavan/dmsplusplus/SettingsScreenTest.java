/*
 * Checks the settings screen with no device advertising, so the service never connects and every
 * command fails through the not-connected path. Launch sets Config before building MainActivity,
 * so the fragment's initial switches and inputs can be checked against known values. The tests
 * cover the red failure states and their reset, the input caps, and the toasts for empty input.
 */
package com.dortavan.dmsplusplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.dortavan.dmsplusplus.utils.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The settings screen with no device in range. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private Activity activity;

    @Before
    public void launch() {
        // Alert 2 should check only the speed-related switch, sound 3 the high switch, and
        // sensitivity 2 the medium switch.
        Config.alert_switch = 2;
        Config.sound_switch = 3;
        Config.sensitivity_switch = 2;
        Config.gpioPulseWidth = 450;
        Config.alert_speed_threshold = 80;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromMainActivityShowingConfig() {
        assertFalse(((Switch) activity.findViewById(R.id.alert_open)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.alert_open_relate_speed)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.sound_high)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.sensitivity_medium)).isChecked());
        assertEquals("450", text(R.id.gpio_input));
        assertEquals("80", text(R.id.alert_speed_threshold_input));
        assertEquals("Input range 1~900 (ms)", text(R.id.gpio_notice));

        // Rebuilding with sensitivity 0 shows that the notice is taken from Config when the screen
        // is created, and that it then has no range.
        Config.sensitivity_switch = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Input range(ms)", text(R.id.gpio_notice));
    }

    @Test
    public void commandWithoutDeviceFailsInRedThenResets() {
        activity.findViewById(R.id.sound_low_layout).performClick();
        // Runs the posted work that delivers the failure to the label.
        shadowOf(Looper.getMainLooper()).idle();
        TextView label = activity.findViewById(R.id.sound_updating);
        assertEquals("Fail", label.getText().toString());
        assertEquals(activity.getColor(R.color.red), label.getCurrentTextColor());

        Button send = activity.findViewById(R.id.gpio_send_bt);
        ((EditText) activity.findViewById(R.id.gpio_input)).setText("300");
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Send fail", send.getText().toString());
        assertEquals(activity.getColor(R.color.red), send.getCurrentTextColor());
        // After 1000 ms the button is back to Send in white, and the input shows Config's 450
        // rather than the 300 that was typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Send", send.getText().toString());
        assertEquals(activity.getColor(R.color.title_white), send.getCurrentTextColor());
        assertEquals("450", text(R.id.gpio_input));
    }

    @Test
    public void inputsAreCappedAndEmptySendsNothing() {
        EditText gpio = activity.findViewById(R.id.gpio_input);
        // Input above the cap is replaced by the cap, with a toast: 9005 becomes 900, and 6001
        // becomes 600.
        gpio.setText("9005");
        assertEquals("900", gpio.getText().toString());
        assertEquals("Input range 1~900(ms)", ShadowToast.getTextOfLatestToast());
        EditText speed = activity.findViewById(R.id.alert_speed_threshold_input);
        speed.setText("6001");
        assertEquals("600", speed.getText().toString());
        assertEquals("Input range 1~600", ShadowToast.getTextOfLatestToast());

        // Empty input gives a toast instead of a frame, and both buttons still read Send after
        // idling.
        gpio.setText("");
        activity.findViewById(R.id.gpio_send_bt).performClick();
        assertEquals(activity.getString(R.string.gpio_input_notice), ShadowToast.getTextOfLatestToast());
        speed.setText("");
        activity.findViewById(R.id.alert_speed_threshold_send).performClick();
        assertEquals(activity.getString(R.string.alert_speed_input_notice), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Send", text(R.id.gpio_send_bt));
        assertEquals("Send", text(R.id.alert_speed_threshold_send));
    }
}
