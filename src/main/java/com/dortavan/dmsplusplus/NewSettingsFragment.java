/*
 * Settings screen for choosing alert, sound-level and sensitivity modes and for entering a GPIO
 * pulse width and an alert speed threshold, each sent to a connected device through
 * DrivermateService. Every tap first redraws the controls from Config, then, when connected, shows
 * an updating label or button text and arms a fail Runnable on the shared handler for three
 * seconds before sending the command. The handler is registered as the service's notify handler
 * and receives device replies. A reply with a matching command code cancels the pending fail
 * Runnable, shows the finished text and schedules the label to hide. If the timeout fires or the
 * send reports failure, a red fail text appears and the control returns to its normal look after a
 * delay, with the switches showing Config's values rather than the tapped option.
 */
package com.dortavan.dmsplusplus;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dortavan.dmsplusplus.ble.ActionCallback;
import com.dortavan.dmsplusplus.ble.DrivermateService;
import com.dortavan.dmsplusplus.utils.ByteUtil;
import com.dortavan.dmsplusplus.utils.Config;

/**
 * Implements OnClickListener itself, so one onClick dispatches every switch, row layout and send
 * button by view id.
 */
public class NewSettingsFragment extends Fragment implements View.OnClickListener{

    //Alert Speed
    private Switch alert_off;
    private Switch alert_open;
    private Switch alert_open_relate_speed;
    private EditText alert_speed_threshold_input;
    private Button alert_speed_threshold_send;
    private View view;
    private boolean isOpen = false;
    /**
     * Delay in milliseconds used both as the reply timeout that arms each fail Runnable and as how
     * long a finished label stays before it is hidden; the GPIO and alert-speed fail paths use a
     * fixed 1000 ms revert instead.
     */
    private final long UpdateUITime = 3000;
    private TextView alert_updating;

    /**
     * Command codes are passed to ByteUtil when sending and compared with res[1] of a reply to
     * find which control the reply belongs to; the codes checked in the 0x03 branch must differ,
     * or the else-if chain would route a reply to the first match.
     */
    private int cmdSpeedAndWarning = 1;//速度报警+声音预警
    private int cmdSensitivity = 3;

    //Sound
    private Switch sound_off;
    private Switch sound_low;
    private Switch sound_high;
    private TextView sound_updating;
    private int cmdSound = 5;//声音预警级别

    // sensitivity
    private Switch sensitivity_low;
    private Switch sensitivity_medium;
    private Switch sensitivity_high;
    private TextView sensitivity_updating;

    //GPIO
    private EditText gpio_input;
    private Button gpio_send_bt;
    private TextView gpio_notice;
    /**
     * Checked only in replies whose first byte is 0x01, while the other codes are checked under
     * 0x03.
     */
    private int cmdGPIOPulseWidth = 12;

    private int cmdAlertSpeed = 15;


    private DrivermateService drivermateService;
    /**
     * Created without a Looper, so it runs on the thread that constructs the fragment. It carries
     * both the device notifications from DrivermateService and every delayed UI Runnable of this
     * screen, so removing callbacks from it is how a pending timeout is cancelled.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The service still holds this handler while another screen is shown, so notifications
            // are dropped then, and views that are not on screen are not touched.
            if(Config.currentFragmentID != R.id.nav_settings){
                return;
            }
            // what 4 only asks for a redraw from Config; the redraw is posted to the same handler,
            // so it runs after the current message.
            if ( msg.what == 4 ){
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateViewStatus();
                    }
                });
            } else if ( msg.what == 5){
                // The payload comes from the bundle key MSG_RES_RETURN_DATA and needs at least two
                // bytes: res[0] selects the reply group and res[1] the command code.
                byte[] res = msg.getData().getByteArray("MSG_RES_RETURN_DATA");
                if (res[0] == 0x01) {
                    if(res[1] == cmdGPIOPulseWidth){
                        // The pending timeout is cancelled first, so a late PulseWidthFailRunnable
                        // cannot overwrite the success text.
                        handler.removeCallbacks(PulseWidthFailRunnable);
                        gpio_send_bt.setText(getString(R.string.update_success));
                        // Shows the value held in Config.gpioPulseWidth, replacing whatever was
                        // typed.
                        gpio_input.setText(Config.gpioPulseWidth + "");
                        // This reset Runnable is anonymous, so only
                        // removeCallbacksAndMessages(null) in onDestroy can cancel it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gpio_send_bt.setText(R.string.send);
                            }
                        }, UpdateUITime);
                    }
                }
                else if ( res[0] == 0x03) {
                    // Each branch cancels its own fail Runnable, shows the finished text in the
                    // normal color, and schedules the matching NormalUI Runnable to hide or reset
                    // the control three seconds later.
                    if( res[1] == cmdSpeedAndWarning) {
                        handler.removeCallbacks(AlertSwitchFailRunnable);
                        alert_updating.setText(getString(R.string.update_finished));
                        alert_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
                        handler.postDelayed(AlertSwitchNormalUIRunnable,UpdateUITime);
                    } else if(res[1] == cmdSensitivity) {
                        handler.removeCallbacks(SensitivityFailRunnable);
                        sensitivity_updating.setText(getString(R.string.update_finished));
                        sensitivity_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
                        handler.postDelayed(SensitivityNormalUIRunnable,UpdateUITime);
                    } else if(res[1] == cmdSound) {
                        handler.removeCallbacks(SoundFailRunnable);
                        sound_updating.setText(getString(R.string.update_finished));
                        sound_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
                        handler.postDelayed(SoundNormalUIRunnable,UpdateUITime);
                    }else if(res[1] == cmdAlertSpeed) {
                        handler.removeCallbacks(AlertSpeedFailRunnable);
                        alert_speed_threshold_send.setText(getString(R.string.update_finished));
                        alert_speed_threshold_send.setTextColor(getActivity().getResources().getColor(R.color.title_white));
                        handler.postDelayed(AlertSpeedNormalUIRunnable,UpdateUITime);
                    }
                    // Runs for every 0x03 reply, including one with an unknown code, so the
                    // switches follow Config after any such reply.
                    updateViewStatus();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in the view field and also handed to initView.
        view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Requires MainActivity.mainActivity to be set and to return the service; the handler is
        // registered before the views are looked up.
        drivermateService = MainActivity.mainActivity.getDrivermateService();
        drivermateService.setNotifyHandler(handler);
        initView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending timeout, reset and redraw Runnable and any queued message, since
        // they all touch this fragment's views and getActivity().
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Looks up each control and makes this fragment the click listener of both each switch and the
     * row layout around it, so either tap picks the option. It then sets up the two numeric inputs
     * with range-checking watchers and finally draws the switches from Config.
     */
    private void initView(View view){
        alert_off = (Switch)view.findViewById(R.id.alert_off);
        alert_open = (Switch)view.findViewById(R.id.alert_open);
        alert_open_relate_speed = (Switch) view.findViewById(R.id.alert_open_relate_speed);
        alert_updating = (TextView)view.findViewById(R.id.alert_updating);
        LinearLayout alert_off_layout = (LinearLayout) view.findViewById(R.id.alert_off_layout);
        LinearLayout alert_open_layout = (LinearLayout) view.findViewById(R.id.alert_open_layout);
        LinearLayout alert_open_relate_speed_layout = (LinearLayout) view.findViewById(R.id.alert_open_relate_speed_layout);
        alert_off.setOnClickListener(this);
        alert_open.setOnClickListener(this);
        alert_open_relate_speed.setOnClickListener(this);
        alert_off_layout.setOnClickListener(this);
        alert_open_layout.setOnClickListener(this);
        alert_open_relate_speed_layout.setOnClickListener(this);

        sound_off = (Switch)view.findViewById(R.id.sound_off);
        sound_low = (Switch) view.findViewById(R.id.sound_low);
        sound_high = (Switch) view.findViewById(R.id.sound_high);
        sound_updating = (TextView)view.findViewById(R.id.sound_updating);
        LinearLayout sound_off_layout = (LinearLayout) view.findViewById(R.id.sound_off_layout);
        LinearLayout sound_low_layout = (LinearLayout) view.findViewById(R.id.sound_low_layout);
        LinearLayout sound_high_layout = (LinearLayout) view.findViewById(R.id.sound_high_layout);
        sound_off.setOnClickListener(this);
        sound_low.setOnClickListener(this);
        sound_high.setOnClickListener(this);
        sound_off_layout.setOnClickListener(this);
        sound_low_layout.setOnClickListener(this);
        sound_high_layout.setOnClickListener(this);

        sensitivity_low = (Switch)view.findViewById(R.id.sensitivity_low);
        sensitivity_medium = (Switch) view.findViewById(R.id.sensitivity_medium);
        sensitivity_high = (Switch) view.findViewById(R.id.sensitivity_high);
        sensitivity_updating = (TextView)view.findViewById(R.id.sensitivity_updating);
        LinearLayout sensitivity_low_layout = (LinearLayout) view.findViewById(R.id.sensitivity_low_layout);
        LinearLayout sensitivity_medium_layout = (LinearLayout) view.findViewById(R.id.sensitivity_medium_layout);
        LinearLayout sensitivity_high_layout = (LinearLayout) view.findViewById(R.id.sensitivity_high_layout);
        sensitivity_low.setOnClickListener(this);
        sensitivity_medium.setOnClickListener(this);
        sensitivity_high.setOnClickListener(this);
        sensitivity_low_layout.setOnClickListener(this);
        sensitivity_medium_layout.setOnClickListener(this);
        sensitivity_high_layout.setOnClickListener(this);

        gpio_input = (EditText)view.findViewById(R.id.gpio_input);
        // TYPE_CLASS_NUMBER without the signed flag allows digits only, so the later parseInt
        // calls see no sign or letters.
        gpio_input.setInputType(InputType.TYPE_CLASS_NUMBER);
        gpio_input.setText(Config.gpioPulseWidth + "");
        gpio_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted by this one edit, so the toast shows
                // only when exactly four arrive in a single change.
                if(count == 4){
                    Toast.makeText(MainActivity.mainActivity, R.string.is_input_max, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // If the value exceeds 900, the last character is removed: typing 9, 5, 0 gives
                // 950, which becomes 95. The delete fires this watcher again, and that stops once
                // the value is 900 or less. An empty field makes parseInt throw, which is caught,
                // so clearing the field is allowed.
                try {
                    String newStr = s.toString();
                    if(Integer.parseInt(newStr) > 900 ){
                        s.delete(newStr.length()-1, newStr.length());
                        Toast.makeText(MainActivity.mainActivity, getString(R.string.gpio_notice) + " 1~900" + getString(R.string.gpio_notice2), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        gpio_send_bt = (Button)view.findViewById(R.id.gpio_send_bt);
        gpio_notice = (TextView) view.findViewById(R.id.gpio_notice);
        gpio_send_bt.setOnClickListener(this);

        //Alert Speed
        alert_speed_threshold_input = (EditText)view.findViewById(R.id.alert_speed_threshold_input);
        alert_speed_threshold_input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert_speed_threshold_input.setText(Config.alert_speed_threshold + "");
        alert_speed_threshold_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String newStr = s.toString();
                    // Same rule with a limit of 600: typing 650 leaves 65.
                    if(Integer.parseInt(newStr) > 600 ){
                        s.delete(newStr.length()-1, newStr.length());
                        Toast.makeText(MainActivity.mainActivity, getString(R.string.gpio_notice) + " 1~600", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        alert_speed_threshold_send = (Button)view.findViewById(R.id.alert_speed_threshold_send);
        alert_speed_threshold_send.setOnClickListener(this);

        // Draws the switches and fills the GPIO field from Config before any reply arrives.
        updateViewStatus();
    }

    @Override
    public void onClick(View v) {
        // A switch and its row layout share a case, so both act the same; the three flags given to
        // each setter mark which single option was tapped.
        switch (v.getId()){
            case R.id.alert_off:
            case R.id.alert_off_layout:
                setAlertSwitch(true, false, false);
                break;
            case R.id.alert_open:
            case R.id.alert_open_layout:
                setAlertSwitch(false, true, false);
                break;
            case R.id.alert_open_relate_speed:
            case R.id.alert_open_relate_speed_layout:
                setAlertSwitch(false, false, true);
                break;
            case R.id.sound_off:
            case R.id.sound_off_layout:
                setSound(true,false,false);
                break;
            case R.id.sound_low:
            case R.id.sound_low_layout:
                setSound(false, true, false);
                break;
            case R.id.sound_high:
            case R.id.sound_high_layout:
                setSound(false, false, true);
                break;
            case R.id.sensitivity_low:
            case R.id.sensitivity_low_layout:
                setSensitivity(true, false, false);
                break;
            case R.id.sensitivity_medium:
            case R.id.sensitivity_medium_layout:
                setSensitivity(false, true, false);
                break;
            case R.id.sensitivity_high:
            case R.id.sensitivity_high_layout:
                setSensitivity(false, false, true);
                break;
            case R.id.gpio_send_bt:
                // An empty field shows a hint instead of sending; otherwise the digits, already
                // trimmed to 900 or less by the watcher, are parsed and sent.
                String currentContent = gpio_input.getText().toString();
                if( (currentContent != null) && (currentContent.length() > 0) ){
                    setGPIOPulseWidth(Integer.parseInt(currentContent));
                }else{
                    Toast.makeText(getActivity(), R.string.gpio_input_notice, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.alert_speed_threshold_send:
                // Same check for the speed threshold, whose watcher trims values above 600.
                String alert_speed_threshold_content = alert_speed_threshold_input.getText().toString();
                if( (alert_speed_threshold_content != null) && (alert_speed_threshold_content.length() > 0) ){
                    setAlertSpeedThreshold(Integer.parseInt(alert_speed_threshold_content));
                }else{
                    Toast.makeText(getActivity(), R.string.alert_speed_input_notice, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps the stored Config codes to checked switches: alert_switch 0, 1 and 2 to off, open and
     * speed-related; sound_switch and sensitivity_switch 1, 2 and 3 to their three levels. A value
     * outside these leaves all three switches of that group unchecked. It sends nothing and is
     * called after taps, replies and failures.
     */
    private void updateViewStatus(){
        alert_off.setChecked(Config.alert_switch == 0);
        alert_open.setChecked(Config.alert_switch == 1);
        alert_open_relate_speed.setChecked(Config.alert_switch == 2);

        sound_off.setChecked(Config.sound_switch == 1);
        sound_low.setChecked(Config.sound_switch == 2);
        sound_high.setChecked(Config.sound_switch == 3);

        sensitivity_low.setChecked(Config.sensitivity_switch == 1);
        sensitivity_medium.setChecked(Config.sensitivity_switch == 2);
        sensitivity_high.setChecked(Config.sensitivity_switch == 3);

        // The GPIO field is overwritten from Config only while connected.
        if(drivermateService.getConnectedStatus()){
            gpio_input.setText(Config.gpioPulseWidth + "");
        }

        // The range hint includes 1~900 only when sensitivity_switch is 1, 2 or 3; for any other
        // value the two strings are joined with nothing between them.
        String notice = "";
        if ((Config.sensitivity_switch == 1) || (Config.sensitivity_switch == 2) || (Config.sensitivity_switch == 3)) {
            notice = " 1~900 ";
        } else {
            notice = "";
        }
        // getString needs the fragment attached; a redraw run after detach skips the hint but has
        // already updated the switches above.
        if(isAdded()) {
            gpio_notice.setText(getString(R.string.gpio_notice) + notice + getString(R.string.gpio_notice2));
        }
    }

    /**
     * Converts the one true flag to 0, 1 or 2, with later checks winning, so all-false stays 0.
     * Tapping the speed-related row passes (false, false, true) and sends 2.
     */
    private void setAlertSwitch(boolean alert_off, boolean alert_open, boolean alert_open_relate_speed){
        int boolean_int = 0;
        if(alert_open)boolean_int = 1;
        if(alert_open_relate_speed)boolean_int = 2;
        // The redraw puts the switches back to Config's stored state, so the tapped option appears
        // checked only once a later redraw finds Config changed.
        updateViewStatus();
        // The timeout and the visible label are set only when connected. When disconnected, the
        // text is still set to updating but the label keeps its visibility, and the command is
        // still handed to the service.
        if(drivermateService.getConnectedStatus()) {
            alert_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
            alert_updating.setVisibility(View.VISIBLE);
            handler.postDelayed(AlertSwitchFailRunnable, UpdateUITime);
        }
        alert_updating.setText(getString(R.string.updating));
        // GPS location updates are started only for the speed-related mode and stopped for the
        // others, before the command is sent and whatever its outcome.
        if(alert_open_relate_speed){
            drivermateService.startGPSLocation();
        }else{
            drivermateService.stopGPSLocation();
        }
        byte[] data = getAlertSwitchData((byte) boolean_int);
        // onSuccess does nothing; success is shown only when the device's reply arrives through
        // the handler, while onFail shows failure at once.
        drivermateService.sendCommandToDevice(data, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFail(int errorCode, String msg) {
                setAlertSwitchFailUpdate();
            }
        });
    }

    /**
     * Posted as the reply timeout; it is one shared object, so removeCallbacks can find and cancel
     * it.
     */
    private Runnable AlertSwitchFailRunnable = new Runnable() {
        @Override
        public void run() {
            setAlertSwitchFailUpdate();
        }
    };

    /**
     * Shared by the timeout and onFail. It cancels the timeout so both cannot run, posts the red
     * fail text through the handler so the view changes run on the handler's thread whichever
     * thread calls this, then hides the label after UpdateUITime.
     */
    private void setAlertSwitchFailUpdate(){
        handler.removeCallbacks(AlertSwitchFailRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                alert_updating.setText(getString(R.string.update_fail));
                alert_updating.setTextColor(getActivity().getResources().getColor(R.color.red));
                updateViewStatus();
            }
        });
        handler.postDelayed(AlertSwitchNormalUIRunnable,UpdateUITime);
    }

    /**
     * Only hides the label; the next tap sets its text and color again.
     */
    private Runnable AlertSwitchNormalUIRunnable = new Runnable() {
        @Override
        public void run() {
            alert_updating.setVisibility(View.GONE);
        }
    };

    /**
     * Frames the one-byte mode with cmdSpeedAndWarning through getAPPSendWriteData; every sender
     * in this class passes 1 as the second argument.
     */
    private byte[] getAlertSwitchData(byte alertSwitch) {
        return ByteUtil.getAPPSendWriteData(cmdSpeedAndWarning, 1, new byte[]{alertSwitch});
    }

    /**
     * Sends 1 for off, 2 for low and 3 for high, matching how updateViewStatus reads sound_switch.
     * boolean_int starts at 1 only for off and is then replaced when high or low is true, with
     * high checked first.
     */
    private void setSound(boolean sound_off, boolean sound_low, boolean sound_high){

        int boolean_int = 0;
        if(sound_off)boolean_int = 1;
        updateViewStatus();
        if(drivermateService.getConnectedStatus()) {
            sound_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
            sound_updating.setVisibility(View.VISIBLE);
            // Removing before posting leaves a single pending timeout when the user taps several
            // times within three seconds.
            handler.removeCallbacks(SoundFailRunnable);
            handler.postDelayed(SoundFailRunnable, UpdateUITime);
        }
        sound_updating.setText(getString(R.string.updating));
        if(sound_high) {
            boolean_int = 3;
        } else if (sound_low) {
            boolean_int = 2;
        }
        byte[] data = getSoundData((byte) boolean_int);
        drivermateService.sendCommandToDevice(data, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFail(int errorCode, String msg) {
                setSoundFailUpdate();
            }
        });
    }

    /**
     * Reply timeout for the sound command, cancelled by a matching reply or by setSoundFailUpdate.
     */
    private Runnable SoundFailRunnable = new Runnable() {
        @Override
        public void run() {
            setSoundFailUpdate();
        }
    };

    /**
     * Same fail flow as the alert switch: cancel the timeout, post the red fail text and a redraw,
     * then hide the label after UpdateUITime.
     */
    private void setSoundFailUpdate(){
        handler.removeCallbacks(SoundFailRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                sound_updating.setText(getString(R.string.update_fail));
                sound_updating.setTextColor(getActivity().getResources().getColor(R.color.red));
                updateViewStatus();
            }
        });
        handler.postDelayed(SoundNormalUIRunnable,UpdateUITime);
    }

    private Runnable SoundNormalUIRunnable = new Runnable() {
        @Override
        public void run() {
            sound_updating.setVisibility(View.GONE);
        }
    };


    /**
     * Frames the one-byte sound level with cmdSound.
     */
    private byte[] getSoundData(byte sound) {
        return ByteUtil.getAPPSendWriteData(cmdSound, 1, new byte[]{sound});
    }

    /**
     * Encodes low, medium and high as 1, 2 and 3, the values that updateViewStatus and the range
     * hint test; tapping medium sends 2.
     */
    private void setSensitivity(boolean sensitivity_low, boolean sensitivity_medium, boolean sensitivity_high){
        int boolean_int = 0;
        if(sensitivity_low)boolean_int = 1;
        updateViewStatus();
        if(drivermateService.getConnectedStatus()) {
            sensitivity_updating.setTextColor(getActivity().getResources().getColor(R.color.titleBlack));
            sensitivity_updating.setVisibility(View.VISIBLE);
            handler.removeCallbacks(SensitivityFailRunnable);
            handler.postDelayed(SensitivityFailRunnable,UpdateUITime);
        }
        sensitivity_updating.setText(getString(R.string.updating));
        if(sensitivity_high){
            boolean_int = 3;
        }else if(sensitivity_medium){
            boolean_int = 2;
        }
        byte[] data = getSensitivityData((byte) boolean_int);
        drivermateService.sendCommandToDevice(data, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFail(int errorCode, String msg) {
                setSensitivityFailUpdate();
            }
        });
    }

    /**
     * Reply timeout for the sensitivity command.
     */
    private Runnable SensitivityFailRunnable = new Runnable() {
        @Override
        public void run() {
            setSensitivityFailUpdate();
        }
    };

    /**
     * Same fail flow as the sound control, but the label is hidden by SensitivityNormalUIRunnable,
     * which also rewrites the range hint.
     */
    private void setSensitivityFailUpdate(){
        handler.removeCallbacks(SensitivityFailRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                sensitivity_updating.setText(getString(R.string.update_fail));
                sensitivity_updating.setTextColor(getActivity().getResources().getColor(R.color.red));
                updateViewStatus();
            }
        });
        handler.postDelayed(SensitivityNormalUIRunnable,UpdateUITime);
    }

    /**
     * Besides hiding the label, this refreshes the GPIO range hint, because the hint depends on
     * Config.sensitivity_switch.
     */
    private Runnable SensitivityNormalUIRunnable = new Runnable() {
        @Override
        public void run() {
            sensitivity_updating.setVisibility(View.GONE);
            String notice = "";
            if ((Config.sensitivity_switch == 1) || (Config.sensitivity_switch == 2) || (Config.sensitivity_switch == 3)) {
                notice = " 1~900 ";
            } else {
                notice = "";
            }
            gpio_notice.setText(getString(R.string.gpio_notice) + notice + getString(R.string.gpio_notice2));
        }
    };

    /**
     * Frames the one-byte sensitivity level with cmdSensitivity.
     */
    private byte[] getSensitivityData(byte sensitivity) {
        return ByteUtil.getAPPSendWriteData(cmdSensitivity, 1, new byte[]{sensitivity});
    }

    /**
     * Unlike the other commands, the value is framed with getNormalSendWriteData, and its reply is
     * matched under res[0] 0x01.
     */
    public void setGPIOPulseWidth(int newSetValue){
        if(drivermateService.getConnectedStatus()) {
            gpio_send_bt.setTextColor(getActivity().getResources().getColor(R.color.title_white));
            gpio_send_bt.setText(getString(R.string.updating));
            handler.removeCallbacks(PulseWidthFailRunnable);
            handler.postDelayed(PulseWidthFailRunnable, UpdateUITime);
        }
        // little-endian 16-bit value
        byte[] data = new byte[2];
        // Low byte first, then high byte: 900 gives 900 % 256 = 132 (0x84) and 900 / 256 = 3, so
        // data is {0x84, 0x03}.
        data[0] = (byte)(newSetValue % 256);
        data[1] = (byte)(newSetValue / 256);
        byte[] sendData = ByteUtil.getNormalSendWriteData(cmdGPIOPulseWidth, 1, data);
        drivermateService.sendCommandToDevice(sendData, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFail(int errorCode, String msg) {
                // A failure reported by the service shows the fail state at once instead of after
                // the three-second timeout.
                handler.removeCallbacks(PulseWidthFailRunnable);
                setGPIOPulseWidthFail();
            }
        });
    }


    /**
     * Reply timeout for the pulse width command.
     */
    private Runnable PulseWidthFailRunnable = new Runnable() {
        @Override
        public void run() {
            setGPIOPulseWidthFail();
        }
    };
    /**
     * Shows send_fail in red and redraws. After only 1000 ms, it restores the field to
     * Config.gpioPulseWidth and the button to its normal text and white color, which discards the
     * rejected input.
     */
    private void setGPIOPulseWidthFail() {
        handler.removeCallbacks(PulseWidthFailRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                gpio_send_bt.setText(getString(R.string.send_fail));
                gpio_send_bt.setTextColor(getActivity().getResources().getColor(R.color.red));
                updateViewStatus();
            }
        });
        handler.postDelayed(PulseWidthNormalUIRunnable,1000);
    }

    private Runnable PulseWidthNormalUIRunnable = new Runnable() {
        @Override
        public void run() {
            gpio_input.setText(Config.gpioPulseWidth + "");
            gpio_send_bt.setText(getActivity().getString(R.string.send));
            gpio_send_bt.setTextColor(getActivity().getResources().getColor(R.color.title_white));
        }
    };


    /**
     * Uses the same low-then-high two-byte encoding as the GPIO setter, but framed with
     * getAPPSendWriteData under cmdAlertSpeed, so its reply is matched under res[0] 0x03. For 600:
     * 600 % 256 = 88 (0x58) and 600 / 256 = 2, giving {0x58, 0x02}.
     */
    private void setAlertSpeedThreshold(int newSetValue){
        if(drivermateService.getConnectedStatus()) {
            alert_speed_threshold_send.setTextColor(getActivity().getResources().getColor(R.color.title_white));
            alert_speed_threshold_send.setText(getString(R.string.updating));
            handler.removeCallbacks(AlertSpeedFailRunnable);
            handler.postDelayed(AlertSpeedFailRunnable, UpdateUITime);
        }
        // little-endian 16-bit value
        byte[] data = new byte[2];
        data[0] = (byte)(newSetValue % 256);
        data[1] = (byte)(newSetValue / 256);
        byte[] sendData = ByteUtil.getAPPSendWriteData(cmdAlertSpeed, 1, data);
        drivermateService.sendCommandToDevice(sendData, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFail(int errorCode, String msg) {
                handler.removeCallbacks(AlertSpeedFailRunnable);
                setAlertSpeedThresholdFail();
            }
        });
    }


    /**
     * Reply timeout for the speed threshold command.
     */
    private Runnable AlertSpeedFailRunnable = new Runnable() {
        @Override
        public void run() {
            setAlertSpeedThresholdFail();
        }
    };
    /**
     * Mirrors setGPIOPulseWidthFail for the speed threshold, with the same 1000 ms revert.
     */
    private void setAlertSpeedThresholdFail() {
        handler.removeCallbacks(AlertSpeedFailRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                alert_speed_threshold_send.setText(getString(R.string.send_fail));
                alert_speed_threshold_send.setTextColor(getActivity().getResources().getColor(R.color.red));
                updateViewStatus();
            }
        });
        handler.postDelayed(AlertSpeedNormalUIRunnable,1000);
    }

    /**
     * Runs after both success and failure; it resets the field to Config.alert_speed_threshold and
     * the button to its send text in white.
     */
    private Runnable AlertSpeedNormalUIRunnable = new Runnable() {
        @Override
        public void run() {
            alert_speed_threshold_input.setText(Config.alert_speed_threshold + "");
            alert_speed_threshold_send.setText(getActivity().getString(R.string.send));
            alert_speed_threshold_send.setTextColor(getActivity().getResources().getColor(R.color.title_white));
        }
    };

}
