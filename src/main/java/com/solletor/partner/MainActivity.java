package com.solletor.partner;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {


  /**
   * Returns the name of the main component registered from JavaScript.
   */
  @Override
  public String getMainComponentName() {
    return "partnerapp";
  }

  @Override
  public void onCreate( Bundle savedInstanceState ){
    SplashScreen.show(this);
    // Passing null means saved state is never restored. The splash is shown before the activity is
    // created.
    super.onCreate(null);
  }

}
