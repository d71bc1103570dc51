package com.obbeno.primeapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.obbeno.primeapp.R;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.TutorialPagerAdapter;

/**
 * The tutorial pages. Opened by the splash on a first run it goes on to the home screen; opened from
 * Settings (extra CommingFrom) it just closes.
 */
public class AppTutorialActivity extends BaseActivity {

    private ViewPager pager;
    private Button nextButton;
    private boolean fromSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_tutorial);
        fromSettings = getIntent().getStringExtra("CommingFrom") != null;

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new TutorialPagerAdapter(this, new ArrayList<Integer>(Arrays.asList(
                R.drawable.tutorial_page_1, R.drawable.tutorial_page_2, R.drawable.tutorial_page_3))));
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButton();
            }
        });

        nextButton = (Button) findViewById(R.id.tutorial_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLastPage()) {
                    done();
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });
        updateButton();
    }

    private boolean isLastPage() {
        return pager.getCurrentItem() == pager.getAdapter().getCount() - 1;
    }

    private void updateButton() {
        nextButton.setText(isLastPage() ? "Done" : "Next");
    }

    @Override
    public void onBackPressed() {
        done();
    }

    private void done() {
        if (!fromSettings) {
            startActivity(new Intent(this, HomeActivity.class));
        }
        finish();
    }
}
