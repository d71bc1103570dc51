/*
 * Shows one container of a category as a grid. It reads the "category" and "container" extras,
 * builds a Category that copies the source's fields but holds only the matching container, titles
 * the action bar with that container and places a CollectionGridFragment into R.id.collection.
 * Every activity result goes to ActivityResultDispatcher. When request 1 returns
 * PlaylistActivity.offlineResultCode, or the user picks going offline in showInternetOffDialog,
 * the activity returns resultOffline to its caller and finishes.
 */
package com.obbeno.primeapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.xmlmodels.Category;
import com.obbeno.primeapp.xmlmodels.Container;

import java.util.ArrayList;

import unnamed.ActivityResultDispatcher;
import unnamed.CollectionGridFragment;
import unnamed.DownloadManager;
import unnamed.InternetBackDialog;

public class CollectionGridActivity extends BaseActivity implements View.OnClickListener{
	private Category sourceCategory;
	private Container sourceContainer;
	/**
	 * Starts as an empty Category. Its container list is replaced only when a matching container
	 * is found in initCollection.
	 */
	private Category filteredCategory = new Category();
	private Context context;
	private DownloadManager downloadManager = DownloadManager.getInstance();
	/**
	 * Result code 2 tells the caller to switch to offline mode.
	 */
	public static int resultOffline = 2;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getResources().getBoolean(R.bool.lock_portrait)) {
			// Lock the orientation to potrait
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		}
		
		setContentView(R.layout.activity_collection);
		initCollection();
	}
	
	
	
	private void initCollection() {
		
		context = this;
		
		// Both extras are required, and the category's container list is read directly below.
		sourceCategory = (Category)getIntent().getExtras().get("category");
		sourceContainer = (Container)getIntent().getExtras().get("container");
		filteredCategory.setId(sourceCategory.getId());
		filteredCategory.setCollection(sourceCategory.isCollection());
		filteredCategory.setEpisodic(sourceCategory.isEpisodic());
		filteredCategory.setFilters(sourceCategory.getFilters());
		filteredCategory.setScrollDirection(sourceCategory.getScrollDirection());
		filteredCategory.setTitle(sourceCategory.getTitle());
		// Linear search by id equality, where the first match wins. For example, with containers
		// A, B and C and a source id of B, the list becomes [B]. If nothing matches,
		// filteredCategory keeps its default container list, which get(0) below then reads.
		if(!sourceCategory.getContainer().isEmpty()){
			for(int index=0;index<sourceCategory.getContainer().size();index++){
				if(sourceCategory.getContainer().get(index).getId().equals(sourceContainer.getId())){
					ArrayList<Container> containerList = new ArrayList<Container>();
					containerList.add(sourceCategory.getContainer().get(index));
					filteredCategory.setContainer(containerList);
					break;
				}
			}
		}

		// Seting of custom action bar
		setupCustomActionBar(filteredCategory.getContainer().get(0).getTitle(), true);
		
		// Both views get this listener, but onClick only matches the navButton id, so a click on
		// the title does nothing.
		this.navButton.setOnClickListener(this);
		this.titleText.setOnClickListener(this);
		
		showCollectionFragment(filteredCategory);
		
	}

	private void showCollectionFragment(Category category) {
		// Add Collection Fragment
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The fragment gets the filtered category through its constructor and the original intent
		// extras as arguments.
		CollectionGridFragment collectionFragment = new CollectionGridFragment(category);
		collectionFragment.setArguments(getIntent().getExtras());
		ft.replace(R.id.collection,
				collectionFragment,
				getResources().getString(R.string.collections_tag));
		ft.commit();
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.navButton:
			finish();
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The dispatcher sees every result first; only request code 1 is then handled here.
		ActivityResultDispatcher.getInstance().onActivityResult(requestCode, resultCode, data);
		Intent intent;
		switch (requestCode) {
		case 1:
			if (resultCode == PlaylistActivity.offlineResultCode) {
				intent = new Intent();
				setResult(resultOffline, intent);
				finish();
			}
			break;

		default:
			break;
		}
	}
	
	public void showInternetOffDialog(){

		// "Go offline" returns resultOffline and finishes; "not now" only closes the dialog and
		// refreshes the download state.
		new InternetBackDialog.Builder(this)
		.setMessage(R.string.internet_off)
		.setYesButton(R.string.internet_off_go_offline, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				Intent intent = new Intent();
				setResult(resultOffline, intent);
				finish();
			}
		}).setLaterButton(R.string.internet_off_not_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				downloadManager.updateDownloadState();
			}
		}).create().show();
		
	}
	

}
