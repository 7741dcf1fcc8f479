/*
 * Six-page tutorial shown in a ViewPager, with six dot indicators and previous/next buttons tied
 * to the current page. The pager gets its pages from createFragments through TutorialPagerAdapter,
 * and page changes go to TutorialPageListener; both, like TutorialFinishRunnable, are handed this
 * activity. When launched with the opened_from_register extra set, the back key is ignored.
 */
package com.melrinex;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends FragmentActivity {
    ViewPager viewPager;
    TutorialPagerAdapter pagerAdapter;
    public boolean openedFromRegister = false;

    /**
     * Resets all six dots to inactive, then marks the dot for index active. An index outside 0–5
     * matches no case, so id keeps its initial value and dot 0 lights up.
     */
    final void updateIndicators(int index)
    {
        ((ImageView)findViewById(R.id.tutorialIndication0)).setImageDrawable(getResources().getDrawable(R.drawable.round_indication_inactive));
        ((ImageView)findViewById(R.id.tutorialIndication1)).setImageDrawable(getResources().getDrawable(R.drawable.round_indication_inactive));
        ((ImageView)findViewById(R.id.tutorialIndication2)).setImageDrawable(getResources().getDrawable(R.drawable.round_indication_inactive));
        ((ImageView)findViewById(R.id.tutorialIndication3)).setImageDrawable(getResources().getDrawable(R.drawable.round_indication_inactive));
        ((ImageView)findViewById(R.id.tutorialIndication4)).setImageDrawable(getResources().getDrawable(R.drawable.round_indication_inactive));
        ((ImageView)findViewById(R.id.tutorialIndication5)).setImageDrawable(getResources().getDrawable(R.drawable.round_indication_inactive));

        Integer id = R.id.tutorialIndication0;

        switch (index) {
            case 0:
                id = R.id.tutorialIndication0;
                break;

            case 1:
                id = R.id.tutorialIndication1;
                break;

            case 2:
                id = R.id.tutorialIndication2;
                break;

            case 3:
                id = R.id.tutorialIndication3;
                break;

            case 4:
                id = R.id.tutorialIndication4;
                break;

            case 5:
                id = R.id.tutorialIndication5;
                break;
        }

        ((ImageView)findViewById(id)).setImageDrawable(getResources().getDrawable(R.drawable.round_indication_active));

        // Next is hidden only on the last page, index 5; every other index shows it.
        if (index == 5) {
            ((ImageButton)findViewById(R.id.tutorialNextButton)).setVisibility(View.INVISIBLE);
        } else {
            ((ImageButton)findViewById(R.id.tutorialNextButton)).setVisibility(View.VISIBLE);
        }

        // Prev is hidden on page 0 and shown on pages 1–4; on page 5 neither branch runs, so Prev
        // keeps whatever visibility it had, normally visible after arriving from page 4.
        if (index == 0) {
            ((ImageButton)findViewById(R.id.tutorialPrevButton)).setVisibility(View.INVISIBLE);
        } else if (index < 5) {
            ((ImageButton)findViewById(R.id.tutorialPrevButton)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * List position is page position: entry i is page i and corresponds to dot i in
     * updateIndicators, so adding or removing a page means changing both places.
     */
    private List createFragments() {
        final List fList = new ArrayList();

        fList.add(TutorialFragment.newInstance("fragment_0"));
        fList.add(TutorialFragment.newInstance("fragment_1"));
        fList.add(TutorialFragment.newInstance("fragment_2"));
        fList.add(TutorialFragment.newInstance("fragment_3"));
        fList.add(TutorialFragment.newInstance("fragment_4"));
        fList.add(TutorialFragment.newInstance("fragment_5"));

        return fList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Defaults to false when the extra is missing, so normal launches keep standard back
        // behaviour.
        openedFromRegister = getIntent().getBooleanExtra("opened_from_register", false);

        setContentView(R.layout.tutorial);

        List fragments = createFragments();

        //init the adapter with fragment manager and the fragment list
        pagerAdapter = new TutorialPagerAdapter(this, getSupportFragmentManager(), fragments);

        //init the viewpager and set the adapter
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new TutorialPageListener(this));
    }

    /**
     * Adds an offset to the current page without bounds checks; ViewPager.setCurrentItem clamps to
     * the valid range, so Next on page 5 or Prev on page 0 leaves the page unchanged.
     */
    private int relativePage(int pos) {
        return viewPager.getCurrentItem() + pos;
    }

    public void pagerNextClick(View v) {
        viewPager.setCurrentItem(relativePage(1), true);
    }

    public void pagerPrevClick(View v) {
        viewPager.setCurrentItem(relativePage(-1), true);
    }

    /**
     * Draws the pressed background at once and defers the action 100 ms to TutorialFinishRunnable
     * so the press is visible first.
     */
    public void signUpClick(View v) {
        v.setBackground(getResources().getDrawable(R.drawable.tutorial_button_bg_pressed));
        new Handler().postDelayed(new TutorialFinishRunnable(this, v), 100);
    }

    public boolean isOpenedFromRegister() {
        return openedFromRegister;
    }

    @Override
    public void onBackPressed() {
        // When opened from registration the press is swallowed and the activity stays open.
        if (!isOpenedFromRegister()) {
            super.onBackPressed();
        }
    }
}
