package com.dortavan.dmsplusplus.utils;

/**
 * What the device last reported. DrivermateService writes these from the device's answers; the
 * screens only read them.
 */
public class Config {
    public static int currentFragmentID;
    public static int alert_switch;
    public static int sound_switch;
    public static int sensitivity_switch;
    public static int gpioPulseWidth;
    public static int alert_speed_threshold;
}
