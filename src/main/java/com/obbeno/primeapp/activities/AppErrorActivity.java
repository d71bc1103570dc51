/*
 * Shows an error screen with two ways forward. "Try again" restarts the app from its launcher
 * entry. "Launch offline" marks the app as offline and ready, then opens HomeActivity with an
 * empty HomePage. The offline choice is hidden when there is no current user. Back simply closes
 * the screen.
 */
package com.obbeno.primeapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.HomePage;

public class AppErrorActivity extends SherlockFragmentActivity implements View.OnClickListener
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_app_error);
		findViewById(R.id.try_again).setOnClickListener(this);
		findViewById(R.id.launch_offline).setOnClickListener(this);
		try{
			// Hidden, not removed, so the layout keeps its space. A null user or any exception
			// during the lookup hides it.
			if (ObbenoPrime.getInstance().getCurrentUser() == null)
				findViewById(R.id.launch_offline).setVisibility(View.INVISIBLE);
		}catch(Exception e){ findViewById(R.id.launch_offline).setVisibility(View.INVISIBLE);}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.try_again:
				// Restarts through the package's launch intent with FLAG_ACTIVITY_CLEAR_TOP, then
				// finishes this screen so it is not returned to.
				Intent startActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
				startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(startActivity);
				finish();
				break;
			case R.id.launch_offline:
				// Both flags are set before HomeActivity starts, so it finds the app already in
				// offline mode.
				ObbenoPrime.getInstance().setNetworkUnavailable(true);
				ObbenoPrime.getInstance().setReady(true);
			    Intent launchingIntent = new Intent(AppErrorActivity.this, HomeActivity.class);
				Bundle bundle = new Bundle();
				// An empty HomePage is passed under the "homepage" key in place of downloaded
				// content.
				bundle.putSerializable("homepage", new HomePage());
				launchingIntent.putExtras(bundle);
			    startActivity(launchingIntent);
				finish();
				break;
			default:
				finish();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			// Returning true consumes the back key after finishing, so the default back handling
			// does not also run.
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}
}
