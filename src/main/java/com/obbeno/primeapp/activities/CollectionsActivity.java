/*
 * Shows the collections of a Container passed as a serializable "container" extra, using a
 * CollectionsFragment placed in fragment_container with zero margins. The action bar is titled
 * with the container's title, or an empty string, and the nav button, the title and the home item
 * all close the screen. Each resume reports a collections page view carrying the URL-encoded
 * container id.
 */
package com.obbeno.primeapp.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.xmlmodels.Container;

import unnamed.AnalyticsConstants;
import unnamed.AnalyticsTracker;
import unnamed.CollectionsFragment;
import unnamed.ObbenoUtils;

/**
 * Shows the collections of a container.
 */
public class CollectionsActivity extends BaseActivity {

  private static final String TAG = CollectionsActivity.class.getSimpleName();
  Container container;
  boolean isEpisodic = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    container = (Container) getIntent().getSerializableExtra("container");
    isEpisodic = getIntent().getBooleanExtra("isEpisodic", false);

    setContentView(R.layout.collections_layout);
    // Clears all margins on the fragment container's layout params before the fragment is added.
    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) findViewById(
        R.id.fragment_container).getLayoutParams();
    marginLayoutParams.setMargins(0, 0, 0, 0);
    setupActionBar();
    // The fragment is added only on first creation; on recreation the fragment manager restores
    // the one already attached.
    if (savedInstanceState == null) {
      // first time view the screen
      showCollectionsFragment();
    }
    if (getResources().getBoolean(R.bool.lock_portrait)) {
      // Lock the orientation to potrait
      setRequestedOrientation(
          ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		}
  }

  /*
   * Analytics logging for collections
   */
  @Override
  protected void onResume() {
    // Reported before super.onResume. Any exception, for example from encoding the container id,
    // is ignored so the resume still runs.
    try {
      AnalyticsTracker.getInstance().reportPageView(AnalyticsConstants.CATEGORY_COLLECTIONS, null,
          AnalyticsConstants.LABEL_SCREEN_VIEW, ObbenoUtils.urlEncode(container.getId()),
          null, -1, 0, 0);
    } catch (Exception e) {
   
    }
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isHandled = false;
    switch (item.getItemId()) {

      // The home item closes the screen; any other item is passed to super and its result
      // returned.
      case android.R.id.home:
        finish();
        isHandled = true;
        break;
      default:
        isHandled = super.onOptionsItemSelected(item);
        break;
    }

    return isHandled;
  }

  private void showCollectionsFragment() {

    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

    // The fragment receives the container through its constructor as well as inside the intent
    // extras.
    CollectionsFragment collectionsFragment = new CollectionsFragment(container);
    collectionsFragment.setArguments(getIntent().getExtras());
    ft.replace(R.id.fragment_container,
        collectionsFragment,
        getResources().getString(R.string.collections_tag));
    ft.commit();
    

  }

  private void setupActionBar() {
    // A null title is replaced by an empty string, so the custom bar always gets a text.
    if (container.getTitle() != null) {
      // Seting of custom action bar
      setupCustomActionBar(container.getTitle(), true);
    } else {
      // Seting of custom action bar
      setupCustomActionBar("", true);
    }
    navButton.setOnClickListener(navClickListener);
    titleText.setOnClickListener(navClickListener);
  }

  /**
   * As an instance field, this listener is created before onCreate runs, so it is already set when
   * setupActionBar attaches it.
   */
  View.OnClickListener navClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (v != null) {
        if (v.equals(navButton)) {
          finish();
        } else if (v.equals(titleText)) {
          finish();
        }
      }
    }
  };

}
