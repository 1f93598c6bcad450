/*
 * Shows a three-page swipeable tutorial, each page a TutorialFragment created from one key in
 * pageKeys, with a CirclePageIndicator tracking the ViewPager. The close image is visible from the
 * start and finishes the activity. The go image stays invisible until the last page is selected,
 * and it also finishes the activity.
 */
package net.telnorel.ggcarry;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends FragmentActivity {

    /**
     * One key per page: its length sets the page count, and each key is passed to
     * TutorialFragment.newInstance.
     */
    private static final String[] pageKeys = new String[] { "1", "2", "3" };

    private ImageView closeButton;
    private ImageView goButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        closeButton = (ImageView) findViewById(R.id.tutorial_imageView_close);

        goButton = (ImageView) findViewById(R.id.tutorial_imageView_goIKnow);
        // Hidden at first because the pager opens on page 0.
        goButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.VISIBLE);

        setupPager();

        goButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TutorialActivity.this.finish();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TutorialActivity.this.finish();

            }
        });
    }

    private void setupPager() {
        TutorialPagerAdapter adapter = new TutorialPagerAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.tutorial_pager);
        pager.setAdapter(adapter);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.tutorial_CirclePageindicator);
        indicator.setViewPager(pager);
        // setViewPager makes the indicator the pager's page-change listener, and the indicator
        // forwards events to this listener, so it is registered here and not on the pager.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // the last page shows the button that closes the tutorial
                if (position == 2) {
                    goButton.setVisibility(View.VISIBLE);
                } else {
                    goButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    class TutorialPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The modulo keeps the index inside pageKeys. Since getCount returns 3, positions are
            // 0 to 2 here, and a position such as 4 would map to 1.
            position = position % pageKeys.length;
            return TutorialFragment.newInstance(pageKeys[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is the page key in upper case, so "1" stays "1".
            return pageKeys[position % pageKeys.length].toUpperCase();
        }

        @Override
        public int getCount() {
            return pageKeys.length;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
