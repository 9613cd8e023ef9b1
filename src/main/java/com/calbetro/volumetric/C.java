/*
 * Constants grouped in nested interfaces, where every field is implicitly public, static and
 * final. App holds the log tag, an exit code, the preferences file name with its setting keys and
 * the config XML file name; Config and Size hold name strings.
 */
package com.calbetro.volumetric;

public interface C {

  public interface App {

    public static final String TAG = "Volumetric";
    public static final boolean IS_LOGGING = false;
    public static final int EXIT_RESPONSE = 99;
    public static final String sAppSettings = "Settings"; //Shared Preference name.
    /**
     * TheApp reads the boolean keys, sStyleSetting included, with a default of true when absent
     * and writes them back on save.
     */
    public static final String sImperialSetting = "UseImperial";
    public static final String sVolumeSetting = "UseVolume";
    /**
     * Both dongle keys default to an empty string when absent.
     */
    public static final String sDongleSetting = "PreferredDongle";
    public static final String sDongleSettingInt = "PreferredDongleInt";
    public static final String sStyleSetting = "ColorStyle";
    public static final String FILE_NAME = "Volumetric.xml"; //File name for config XML.

  }

  public interface Config {
    public static final String sConfig = "config";
    public static final String sConfigs = "configs";
    public static final String sRatio = "ratio";
    public static final String sSizes = "sizes";
    public static final String sCarb = "carb";
    public static final String sName = "name";
  }

  public interface Size {
    public static final String sSettle = "settle";
    public static final String sTopoff = "topoff";
    public static final String sVolume = "volume";
    public static final String sSize = "size";
    public static final String sName = "name";
  }

}
