/*
 * Shows and edits app settings held in the shared Configuration object: onResume reloads the
 * configuration and storage paths and copies them onto the switches through refreshSettings, and
 * saveSettings copies the switches back, applies push-notification and download side effects, and
 * writes the configuration to the database and back into the app instance. Saving runs when
 * leaving through the nav button, the title or the back key, and after a storage choice is
 * confirmed. Several flags store 0 for the checked state, mapped the same way in both directions.
 * It also draws a used/free bar for external storage and can clear the recently watched history.
 */
package com.obbeno.primeapp.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.urbanairship.UAirship;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.widget.dialog.SwitchButton;

import java.sql.SQLException;
import java.util.List;

import unnamed.DatabaseHelperHolder;
import unnamed.AnalyticsTracker;
import unnamed.TrackingConstants;
import unnamed.RecentlyWatchedDatabase;
import unnamed.NetworkUtil;
import unnamed.StorageUtil;
import unnamed.ObbenoUtils;
import unnamed.DownloadManager;
import unnamed.TextAlignmentHolder;
import unnamed.MessageDialog;

public class SettingsActivity extends BaseActivity{

	private TextView locationText;
	private SwitchButton receiveNotificationSwitch, videoQualitySwitch;
	/**
	 * Replaced from the app instance on every onResume; saveSettings mutates this object and
	 * persists it.
	 */
	Configuration configuration;
	private TableLayout storageTable;
	/**
	 * More than one path means a choice between phone and SD card storage is offered; otherwise
	 * the storage row is hidden.
	 */
	private List<String> storagePaths;
    private TableRow tutorialRow;
	private Button clearHistoryButton;
	private MessageDialog storageDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
        setupCustomActionBar("Settings", true);
        navButton.setOnClickListener(clickListener);
		titleText.setOnClickListener(clickListener);
		// bindViews also calls showMemoryInfo, so the storage bar is computed once per creation,
		// not on every resume.
		bindViews();
		if (getResources().getBoolean(R.bool.lock_portrait)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on each resume so switches reflect changes made elsewhere, for example by the
		// storage dialog.
		storagePaths = ObbenoPrime.getInstance().getStoragePaths();
		configuration = ObbenoPrime.getInstance().getConfiguration();
        try {
            AnalyticsTracker
                    .getInstance()
                    .reportPageView(
                            TrackingConstants.SETTINGS, // this page
                            TrackingConstants.MENU, // prev page
                            TrackingConstants.DEFAULT_ALT, // alt id
                            null, // intent
                            null, // genre
                            -1, // item
                            0, // rank
                            0 // placement
                    );
        } catch (Exception e) {
        }
		refreshSettings();
	}
	
	private TableRow syncWifiRow;
	private SwitchButton syncWifiSwitch;
	private SwitchButton rememberQualitySwitch;
	
	private void bindViews() {
		syncWifiRow = (TableRow) findViewById(R.id.rowSyncOnWIFI);
		tutorialRow = (TableRow) findViewById(R.id.rowAppVideoTutorial);
		storageTable=(TableLayout)findViewById(R.id.storageTable);
		receiveNotificationSwitch = (SwitchButton) findViewById(R.id.switchReceiveNotification);
		videoQualitySwitch = (SwitchButton) findViewById(R.id.switchVideoQuality);
		syncWifiSwitch = (SwitchButton) findViewById(R.id.syncWIFI);
		rememberQualitySwitch =(SwitchButton) findViewById(R.id.switchRememberVideoQuality);
		locationText=(TextView)findViewById(R.id.location);
		clearHistoryButton = (Button) findViewById(R.id.btClear);
		storageTable.setClickable(true);
		storageTable.setEnabled(true);
		storageTable.setOnClickListener(clickListener);
		tutorialRow.setOnClickListener(clickListener);
		clearHistoryButton.setOnClickListener(clickListener);
	    showMemoryInfo();
	}
	
	/**
	 * Copies configuration values onto the switches: notifications, download quality and Wi-Fi
	 * sync are checked when stored as 0, while the remember-quality switch is checked when stored
	 * as 1.
	 */
	private void refreshSettings(){
		try {
			if(configuration.getReceiveNotification()==0){
				receiveNotificationSwitch.setChecked(true);
			}else{
				receiveNotificationSwitch.setChecked(false);
			}
		}catch(Exception e) {
			
		}
			
		if(storagePaths.size()>1){
			// Setting the location again normalises it: any nonzero value is shown as "SD Card"
			// and stored back as 1.
			if(configuration.getStorageLocation()==0){
				locationText.setText("Phone");
				configuration.setStorageLocation(0);
			}else{
				locationText.setText("SD Card");
				configuration.setStorageLocation(1);
			}
		}else{
			if(storageTable!=null)
				storageTable.setVisibility(View.GONE);
		}
		if(configuration.getVideoDownloadQuality()==0){
			videoQualitySwitch.setChecked(true);
		}else{
			videoQualitySwitch.setChecked(false);
		}
		if(configuration.getSyncONWiFi() == 0) {
			syncWifiSwitch.setChecked(true);
		}else {
			syncWifiSwitch.setChecked(false);
		}
		
		if(configuration.showVideoQualityOption() == 1) {
			rememberQualitySwitch.setChecked(true);
		}else {
			rememberQualitySwitch.setChecked(false);
		}

		// The clear button is enabled only when the history database reports something showable.
		if (RecentlyWatchedDatabase.getInstance(this).isRecentlyWatchedCountShowable()) {
			clearHistoryButton.setEnabled(true);
            clearHistoryButton.setBackground(getResources().getDrawable(R.drawable.settings_clear_selector));
		} else {
			disableClearButton();
		}
	}

	private void disableClearButton() {
		clearHistoryButton.setEnabled(false);
        clearHistoryButton.setBackgroundColor(getResources().getColor(R.color.global_fg_color));
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void showMemoryInfo() {
		try {
			findViewById(R.id.memoryTopLine).setVisibility(View.VISIBLE);
			findViewById(R.id.rowMemory).setVisibility(View.VISIBLE);
			findViewById(R.id.rowMemoryCalculation).setVisibility(View.VISIBLE);
            findViewById(R.id.rowMemoryInformation).setVisibility(View.VISIBLE);

			StatFs stat;
			long totalBytes;
			long availableBlock;

            if(StorageUtil.isExternalStorageMounted())
            {
                findViewById(R.id.memoryInformationLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.setting_memory_text).setVisibility(View.VISIBLE);
            }

			stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Before API 18 only int block getters exist; the count is cast to long before
			// multiplying so large volumes do not overflow int.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				totalBytes = (long) stat.getBlockCount() * stat.getBlockSize();
				long blockSize = stat.getBlockSize();
				availableBlock = stat.getAvailableBlocks() * blockSize;
			} else {
				totalBytes = stat.getTotalBytes();
				long blockSize = stat.getBlockSizeLong();
				availableBlock = stat.getAvailableBlocksLong() * blockSize;
			}
			
			LinearLayout memoryLayout = (LinearLayout)findViewById(R.id.memoryLayout);
			
			TextView usedMemoryView = new TextView(this);
			// Width 0 with a weight makes the two views split memoryLayout in proportion to their
			// weights.
			LinearLayout.LayoutParams usedMemoryViewLayoutParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
			usedMemoryView.setBackgroundColor(SettingsActivity.this.getResources().getColor(R.color.obbeno_color));
		
			usedMemoryViewLayoutParams.gravity = Gravity.CENTER;
			// Weights use a 0 to 10 scale: with 1000 MB total and 250 MB free, percentOf gives 25,
			// so used weight is 10 - 2.5 = 7.5 shown as "75%" and free weight 2.5 shown as "25%".
			float usedMemoryWeight = 10.0f-(percentOf(availableBlock , totalBytes) / 10);
			usedMemoryViewLayoutParams.weight = usedMemoryWeight;
			String value = String.valueOf(Math.round((usedMemoryWeight*10)))+"%";
			usedMemoryView.setText(value);
			usedMemoryView.setTextColor(SettingsActivity.this.getResources().getColor(R.color.white));
			usedMemoryView.setSingleLine(true);
			usedMemoryView.setGravity(Gravity.CENTER);
			usedMemoryView.bringToFront();
			TextView usedView = (TextView)findViewById(R.id.usedMemoryText);
			usedView.setText(ObbenoUtils.formatMegabytes(totalBytes - availableBlock) + " In use");
			memoryLayout.addView(usedMemoryView, usedMemoryViewLayoutParams);
			
			TextView freeMemeoryView = new TextView(this);
			LinearLayout.LayoutParams freeMemeoryViewLayoutParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
			freeMemeoryView.setBackgroundColor(SettingsActivity.this.getResources().getColor(R.color.free_memory));
			
			freeMemeoryViewLayoutParams.gravity = Gravity.CENTER;
			float freeMemeoryViewWeight = 10.0f - usedMemoryWeight;
			freeMemeoryViewLayoutParams.weight = freeMemeoryViewWeight;
			String freeMemory = String.valueOf(Math.round((freeMemeoryViewWeight*10)))+"%";
			freeMemeoryView.setText(freeMemory);
			freeMemeoryView.setTextColor(SettingsActivity.this.getResources().getColor(R.color.white));
			freeMemeoryView.setGravity(Gravity.CENTER);
			freeMemeoryView.bringToFront();
			TextView freeView = (TextView)findViewById(R.id.freeMemoryText);
			freeView.setText(ObbenoUtils.formatMegabytes(availableBlock) + " Free");
			memoryLayout.addView(freeMemeoryView, freeMemeoryViewLayoutParams);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Calculate percentage.
	 * 
	 * @param value
	 * @param from
	 * @return Percent
	 */
	private float percentOf(long value, long from) {
		// The division runs on longs, so the percentage is truncated before rounding: 333 of 1000
		// gives 33; a zero total throws ArithmeticException, caught in showMemoryInfo.
		return Math.round((100 * value) / from);
	}
	
	/**
	 * Dispatches by comparing the clicked view with the bound views; the storage row opens the
	 * dialog only when more than one storage path exists.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v!=null){
				if(v.equals(storageTable)){
					if(storagePaths.size()>1){
						showStorageDialog();
					}
				}else if(v.equals(navButton)){
					saveSettings();
					finish();
				}else if(v.equals(titleText)){
					saveSettings();
					finish();
				}else if(v.equals(tutorialRow)){
					 try {
					        AnalyticsTracker
					                .getInstance()
					                .reportPageView(
					                		TrackingConstants.TUTORIAL, // this page
					                		TrackingConstants.SETTINGS, // prev page
					                		TrackingConstants.DEFAULT_ALT, // alt id
  							                null, // intent
  							                null, // genre
  							                -1, // item
  							                0, // rank
  							                0 // placement
					                );
					    } catch (Exception e) {
					    }
					 	// The tutorial is told it was opened from settings through the
					 	// "CommingFrom" extra.
					 	Intent intent = new Intent(SettingsActivity.this,AppTutorialActivity.class);
			        	intent.putExtra("CommingFrom","Setting");
			            startActivity(intent);

				} else if(v.equals(clearHistoryButton)) {
					// After clearing, the button is disabled straight away so it matches what
					// refreshSettings would show on the next resume.
					RecentlyWatchedDatabase.getInstance(SettingsActivity.this).clearRecentlyWatched();
					Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.toast_msg_clear_history), Toast.LENGTH_LONG);
				    toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					disableClearButton();
					AnalyticsTracker
	                .getInstance()
	                .reportPageView(
	                		TrackingConstants.CLEAR_HISTORY, // this page
	                		TrackingConstants.MENU, // prev page
	                		TrackingConstants.DEFAULT_ALT, // alt id
                                    null, // intent
                                    null, // genre
                                    -1, // item
                                    0, // rank
                                    0 // placement
	                );
				}
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		// Back saves and finishes here, and the event is still passed to the base class
		// afterwards.
		case KeyEvent.KEYCODE_BACK:
			saveSettings();
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void saveSettings(){
		if(receiveNotificationSwitch.isChecked()){
			configuration.setReceiveNotification(0);
			// Checked stores 0 and enables user notifications; unchecked stores 1 and disables
			// them.
			updatePushNotifications(true);
		}else{
			configuration.setReceiveNotification(1);
			updatePushNotifications(false);
		}
		
		if(videoQualitySwitch.isChecked()){
			configuration.setVideoDownloadQuality(0);
		}else{
			configuration.setVideoDownloadQuality(1);
		}
		
		if(rememberQualitySwitch.isChecked()){
			configuration.setVideoQualityOption(1);
		}else{
			configuration.setVideoQualityOption(0);
		}
		
		// Wi-Fi-only sync checked stores 0 and pauses all downloads at once when the current
		// network is not Wi-Fi; unchecked stores 1, registers the handler and lets the download
		// manager resume as allowed.
		if(syncWifiSwitch.isChecked()) {
			configuration.setSyncONWiFi(0);
			if(NetworkUtil.getNetworkType(this) != NetworkUtil.TYPE_WIFI){//if connection other than wifi
				DownloadManager.getInstance().pauseAll();
			}
		}else {
			configuration.setSyncONWiFi(1);
			ObbenoUtils.registerHandler("wifiSync ON.", handler);
			DownloadManager.getInstance().updateDownloadState();
		}
		
		try {
			// Writes the configuration row, then publishes it to the app instance; a SQLException
			// skips the publish because both calls share the try.
			DatabaseHelperHolder.getInstance().getHelper().getConfigurationDao().createOrUpdate(configuration);
			ObbenoPrime.getInstance().setConfiguration(configuration);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Update application's push notification settings.
	 *
	 * @param enabled Is push notification enable or not.
	 */
	private void updatePushNotifications(boolean enabled) {
		if (enabled) {
			UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
		} else {
			UAirship.shared().getPushManager().setUserNotificationsEnabled(false);
		}
	}

	/**
	 * Created when the activity is constructed, so it is bound to the main thread's looper;
	 * saveSettings registers it for Wi-Fi sync updates.
	 */
	private Handler handler = new Handler();
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// The home item finishes the activity; other items go to the base class.
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		}else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Builds a new storage dialog each call, with its switch checked when the stored location is 1
	 * (SD card).
	 */
	private void showStorageDialog() {
		MessageDialog.Builder builder = new MessageDialog.Builder(this, "Storage Location", "Done");
		builder.setCancelable(true);
		builder.setTextAlignment(TextAlignmentHolder.TextAlignment.LEFT);
		builder.setHeaderColor(getResources().getColor(R.color.obbeno_base_color_dark));
		storageDialog = builder.build();

		View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_storage_location, null);
		final SwitchButton storageSwitch = (SwitchButton) dialogView.findViewById(R.id.switchButton);

		if (configuration.getStorageLocation() == 1) {
			storageSwitch.setChecked(true);
		} else {
			storageSwitch.setChecked(false);
		}

		storageDialog.setContentView(dialogView);

		storageDialog.setCanceledOnTouchOutside(false);
		storageDialog.setCancelable(true);
		storageDialog.setCallback(new MessageDialog.MessageDialogCallback() {
			@Override
			public boolean onPositive() {
				// On Done the label and location change together, storage is set up again for the
				// chosen path, and saveSettings persists this choice along with the current state
				// of every other switch.
				if(storageSwitch.isChecked()){
                    configuration.setStorageLocation(1);
                    locationText.setText("SD Card");
                }else{
					configuration.setStorageLocation(0);
					locationText.setText("Phone");
                }
                ObbenoPrime.getInstance().setupStorage(configuration,storagePaths);
                saveSettings();
				return true;
			}

			@Override
			public boolean onNegative() {
				return true;
			}
		});

		if (!storageDialog.isShowing()) {
			storageDialog.show();
		}
	}
}
