package com.obbeno.primeapp.activities;

import android.content.Intent;
import android.util.Log;

import java.util.Date;

/**
 * Posted by the splash screen. It opens either the tutorial or the home screen, then always
 * finishes the splash so Back does not return to it.
 */
class SplashActivity$1
  implements Runnable
{
  final SplashActivity activity;

  SplashActivity$1(SplashActivity splashActivity)
  {
    activity = splashActivity;
  }
  
  @Override
  public void run()
  {
    if (activity.showTutorial)
    {
      Intent intent = new Intent(activity, AppTutorialActivity.class);
      activity.startActivity(intent);
    }
    else
    {
      Intent intent = new Intent(activity, HomeActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(intent);
      Log.d("Acme", "Home intent fired" + activity.dateFormat.format(new Date()));
    }
    activity.finish();
  }
}
