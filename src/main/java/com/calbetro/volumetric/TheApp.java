package com.calbetro.volumetric;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbetro.volumetric.dom.ConfigDocument;
import com.calbetro.volumetric.dom.ConfigModel;

/**
 * Application singleton holding the loaded config, user settings and the shared style helpers.
 */
public class TheApp extends Application {

  /**
   * Set in the constructor, so it is non-null once the platform has created the Application.
   */
  public static TheApp theApp = null;
  private String mName = C.App.TAG;
  
  public ConfigDocument selectedConfig = null;
  public ConfigModel configs = null;
  
  public boolean useImperial = true;
  
  public boolean useVolume = true;

  public boolean isRedStyle = true;

  public String preferredDongle = "";

  public String preferredDongleInternal = "";


  /**
   * Publishing the instance here rather than in onCreate makes it reachable before onCreate runs,
   * though configs stays null until then.
   */
  public TheApp(){
    super();
    theApp = this;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    // The config model is created empty here; settings are only loaded when loadSavedSettings is
    // called.
    configs = new ConfigModel();

  }

  /**
   * Load the saved app settings from persistent storage.
   */
  public void loadSavedSettings(){
    //Load any persisted settings.
    SharedPreferences settings = getSharedPreferences(C.App.sAppSettings, 0);
    // Every default here matches the field initializer, so a fresh install behaves the same loaded
    // or not.
    useImperial = settings.getBoolean(C.App.sImperialSetting, true);
    useVolume = settings.getBoolean(C.App.sVolumeSetting, true);
    isRedStyle = settings.getBoolean(C.App.sStyleSetting, true);
    preferredDongle = settings.getString(C.App.sDongleSetting, "");
    preferredDongleInternal = settings.getString(C.App.sDongleSettingInt, "");
  }
  
  /**
   * Save the settings saved in the TheApp object.
   */
  public void saveSettings(){
    //Access existing settings.
    SharedPreferences settings = getSharedPreferences(C.App.sAppSettings, 0);
    
    //Update the settings.
    SharedPreferences.Editor editor = settings.edit();
    // Keys and defaults must match those in loadSavedSettings or values will not round-trip.
    editor.putBoolean(C.App.sImperialSetting, useImperial);
    editor.putBoolean(C.App.sVolumeSetting, useVolume);
    editor.putBoolean(C.App.sStyleSetting, isRedStyle);
    editor.putString(C.App.sDongleSetting, preferredDongle);
    editor.putString(C.App.sDongleSettingInt, preferredDongleInternal);
    
    // Commit the edits.
    editor.commit();
  }
  
  /**
   * Return the device name for display.
   *
   * Return the device name if it is suitable.
   *
   * @returns the display name or null.
   */
  public String getDisplayDeviceName(String theDeviceName){
    // Names shorter than three characters are rejected, e.g. "ab" gives null while "abc" is
    // returned unchanged.
    if(theDeviceName == null || theDeviceName.length() < 3){
      return null;
    }
    
    return theDeviceName;
  }

  /**
   * Returns true if a network connection is available.
   */
  public boolean isConnected() {
    ConnectivityManager cm =
      (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo returns null when no network is active, hence the null check.
    NetworkInfo ni = cm.getActiveNetworkInfo();
    
    if(ni !=null && ni.isConnectedOrConnecting()){
      return true;
    }

    return false;
  }


  /**
   * Return the application version number.
   */
  public String getVersion() {
    // Stays "Unknown" if the package lookup fails.
    String myVersionName = "Unknown";
    try {
      myVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (Exception e) {
      //No need to do anything here
    }

    return myVersionName;
  }

  /**
   * Return the application version code.
   */
  public int getBuild() {
    // Stays 0 if the package lookup fails.
    int myVersionInt = 0;
    try {
      myVersionInt = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    } catch (Exception e) {
      //No need to do anything here.
    }

    return myVersionInt;
  }

  /**
   * Enable or disable the button and apply the current style.
   */
  public void setButtonEnabled(Button theButton, boolean isEnabled){
    // The style is reapplied on every call, so switching isRedStyle takes effect the next time a
    // button is enabled.
    theButton.setEnabled(isEnabled);
    
    if(isRedStyle){
      //Set for the red style.
      theButton.setBackgroundResource(R.drawable.red_button);
      theButton.setTextColor(getResources().getColorStateList(R.color.red_button_text));
    }
    else{
      //Set for the plain style.
      theButton.setBackgroundResource(R.drawable.plain_button);
      theButton.setTextColor(getResources().getColorStateList(R.color.plain_button_text));
    }

  }
  
  /**
   * Apply the pressed or released look to the button.
   */
  public void setButtonPress(Button theButton, boolean isPressed){
    
    if(isPressed){
      if(isRedStyle){
      }
      
      if(isRedStyle){
        theButton.setTextColor(Color.WHITE);
      }
      else{
        theButton.setTextColor(Color.WHITE);
      }
    }
    else{
      // Releasing restores the full style by treating the button as enabled.
      setButtonEnabled(theButton, true);
    }
    
  }
  
  /**
   * Set the background color for a selected view.
   */
  public void setSelectedBackground(View rootView){
    if(isRedStyle){
      // Opaque orange-red: alpha 255, red 200, green 55, blue 0.
      rootView.setBackgroundColor(Color.argb(0xFF, 0xC8, 0x37, 0));
    }
    else{
      rootView.setBackgroundColor(Color.BLUE);
    }
  }

  /**
   * Set the view's background for the current style.
   */
  public void setBackground(View rootView){
    if(isRedStyle){
      //Set the red background.
      rootView.setBackgroundResource(R.drawable.background_red);
    }
    else{
      //Set the light background.
      rootView.setBackgroundResource(R.drawable.background_light);
    }
  }
  
  /**
   * Set the background of the activity's root layout for the current style.
   */
  public void setBackground(Activity theActivity){
    // The content frame's first child is the layout set by setContentView; this fails if no
    // content view has been set yet.
    ViewGroup mainLayout = (ViewGroup)theActivity.findViewById(android.R.id.content);
    ViewGroup realLayout = (ViewGroup) mainLayout.getChildAt(0);
    
    // Delegates to the View overload so both entry points use the same style choice.
    setBackground(realLayout);
  }
  
  
  public void setTitleTextColor(TextView theLabel){
    
    if(isRedStyle){
      theLabel.setTextColor(Color.BLACK);
    }
    else{
      theLabel.setTextColor(Color.BLACK);
    }
  }
 
  public void setDetailsTextColor(TextView theLabel){
    
    // White suits the red background; blue is used on the light one.
    if(isRedStyle){
      theLabel.setTextColor(Color.WHITE);
    }
    else{
      theLabel.setTextColor(Color.BLUE);
    }
  }



  /**
   * Setup a progress bar with the correct style.
   */
  public void setupProgress(ProgressBar pBar){
    // Only the background depends on style; the bar is always reset to 0 and hidden.
    if(isRedStyle){
      //Set the progressBar background drawable.
      pBar.setBackgroundResource(R.drawable.rounded_white);
    }
    else{
      //Set the progressBar background drawable.
      pBar.setBackgroundResource(R.drawable.rounded_gray);
    }
    //Hide the progress bar.
    pBar.setProgress(0);
    // INVISIBLE keeps the bar's layout space, so nothing shifts when it is shown.
    pBar.setVisibility(View.INVISIBLE);
  }

}
