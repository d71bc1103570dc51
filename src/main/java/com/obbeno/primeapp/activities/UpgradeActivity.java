/*
 * Shows a full-screen upgrade prompt with the current user's name and an optional message from the
 * intent. Its button passes this app's package name to ObbenoUtils.openPlayStore and closes the
 * screen.
 */
package com.obbeno.primeapp.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.User;

import unnamed.ObbenoUtils;

public class UpgradeActivity extends BaseActivity implements View.OnClickListener{
    private User user;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_upgrade);
        findViewById(R.id.buttonUpgrade).setOnClickListener(this);
        user = ObbenoPrime.getInstance().getCurrentUser();
        // The name is shown only for a user whose name is not empty; otherwise the layout's own
        // text stays.
        if(user != null && !"".equals(user.getUserName())){
            ((TextView)findViewById(R.id.userName)).setText(user.getUserName());
        }
        // The message comes from the "UPGRADE_MESSAGE" extra when the launching intent carries it.
        if(getIntent().hasExtra("UPGRADE_MESSAGE")){
            ((TextView)findViewById(R.id.upgradeMessage)).setText(getIntent().getStringExtra("UPGRADE_MESSAGE"));
        }
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.buttonUpgrade:
                // Only buttonUpgrade is registered, but any other click also just closes the
                // screen.
                startSessionCounter();
                finish();
                
                break;
            default:
                finish();
                break;
        }
    }
    
    private void startSessionCounter(){
        ObbenoUtils.openPlayStore(this.getPackageName(), this);
    }
}
