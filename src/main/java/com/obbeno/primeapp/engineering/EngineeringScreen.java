/*
 * Lets the user pick one of six profile entries from a spinner and save it. The spinner is filled
 * before the current-profile label is drawn and before the save button is looked up. Saving stores
 * the spinner position through ObbenoUtils.setStatus and then refreshes the label from
 * ObbenoUtils.getStatus, so the label always shows the stored value, not the spinner text.
 */
package com.obbeno.primeapp.engineering;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.BaseActivity;

import java.util.ArrayList;

import unnamed.ObbenoUtils;

/**
 * Lets the user pick a profile and stores the picked spinner position through
 * ObbenoUtils.setStatus.
 */
public class EngineeringScreen extends BaseActivity {

    /**
     * saveButton is still null when this listener is created, but it is assigned in
     * startSessionCounter before the button can be tapped.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                if (view.equals(navButton)) {
                    finish();
                }else if (view.equals(saveButton)) {
                        resetConfiguration();
                    }
            }

        }
    };
    private Spinner profileSpinner;
    private Button saveButton;
    private ArrayList<String> profiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engineering);
        setupCustomActionBar("Engineering", true);
        navButton.setOnClickListener(clickListener);
        titleText.setOnClickListener(clickListener);
        startSessionCounter();
        if (getResources().getBoolean(R.bool.lock_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }


    private void startSessionCounter() {
        // The spinner position is what gets saved, so the order here fixes the meaning: "0" is
        // position 0 and "Vp3" is position 3.
        profiles.add("0");
        profiles.add("Vp1");
        profiles.add("Vp2");
        profiles.add("Vp3");
        profiles.add("Vp4");
        profiles.add("Vp5");

        profileSpinner = (Spinner) findViewById(R.id.vp_profile_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, profiles);
        profileSpinner.setAdapter(adapter);
        startIdleCountDown();
        saveButton = (Button) findViewById(R.id.vp_save_btn);
        saveButton.setOnClickListener(clickListener);

    }

    private void startIdleCountDown() {
        TextView profileText = (TextView) findViewById(R.id.vp_current_profile);
        // Shows the value held by ObbenoUtils, so right after a save it reflects the newly stored
        // position.
        profileText.setText("Current Profile : "+ ObbenoUtils.getStatus());
 
    }

    private void resetConfiguration() {
        // The selection is null only when the spinner is empty. After saving, the label is read
        // back from ObbenoUtils.
        if (profileSpinner.getSelectedItem() != null) {
            ObbenoUtils.setStatus(profileSpinner.getSelectedItemPosition());
            startIdleCountDown();
        }
    }


}
