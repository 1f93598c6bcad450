/*
 * Shows three ranking-history pages in a ViewPager, with the inner adapter building one fragment
 * per position, and implements the listener interfaces those fragments use to call the activity.
 * highlightTab colours one of three indicator views yellow and the other two with colorNone, using
 * the same 0 to 2 positions as the adapter.
 */
package net.telnorel.ggcarry;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

public class RankingHistoryActivity extends AppCompatActivity implements
        RankingHistoryFpkFragment.OnFragmentInteractionListener,
        RankingHistoryInplayFragment.InplayFragmentListener,
        RankingHistorySilverFragment.SilverFragmentListener {

    private ViewPager viewPager;
    private View silverView;
    private View inPlayView;
    private View fpkView;
    ImageView backImage;
    TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_history);

        backImage = (ImageView) findViewById(R.id.rankingHistory_imageView_back);
        silverView = findViewById(R.id.ranking_view_silver);
        inPlayView = findViewById(R.id.ranking_view_inplay);
        fpkView = findViewById(R.id.ranking_view_fpk);
        tabLayout = (TabLayout) findViewById(R.id.rankingHistory_tablayout);
        viewPager = (ViewPager)findViewById(R.id.viewpager_rankingHistory);
        // The adapter uses the support fragment manager, so the page fragments belong to this
        // activity.
        viewPager.setAdapter(new RankingPagerAdapter(getSupportFragmentManager()));
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The enter and exit animations slide the screen back out to the right.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
    }

    /**
     * Position 0 marks the silver view, 1 in-play and 2 fpk, matching getItem. Any other value
     * leaves all three colours unchanged.
     */
    private void highlightTab(int pos) {
        switch (pos) {
            case 2:
                silverView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                inPlayView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                fpkView.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                break;
            case 1:
                silverView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                inPlayView.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                fpkView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                break;
            case 0:
                silverView.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                inPlayView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                fpkView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                break;
            default:
                break;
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

    class RankingPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        RankingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count is fixed, so the pager only asks for positions 0, 1 and 2.
            return 3;
        }

        @Override
        public Fragment getItem(int pos) {
            // The default branch falls back to the silver fragment, so getItem never returns null
            // even for an unexpected position.
            Fragment fragment = null;
            switch (pos) {
                case 2:
                    fragment = new RankingHistoryFpkFragment();
                    break;
                case 1:
                    fragment = new RankingHistoryInplayFragment();
                    break;
                case 0:
                    fragment = new RankingHistorySilverFragment();
                    break;
                default:
                    fragment = new RankingHistorySilverFragment();
                    break;
            }
            return fragment;
        }

        /**
         * The empty override skips FragmentPagerAdapter's detach. Fragments paged out of range
         * therefore stay attached and keep their views.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }
}
