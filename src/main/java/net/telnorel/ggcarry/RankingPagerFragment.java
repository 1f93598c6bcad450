/*
 * Sets up a three-page ranking pager inside its host activity once the activity is created. The
 * views are looked up on the activity, the pager gets an adapter on the child fragment manager and
 * opens on page 1, and an optional push_identifier argument decides whether the bundle given to
 * every page carries that identifier and whether the in-play indicator is coloured. The host must
 * implement OnFragmentInteractionListener, which is checked on attach.
 */
package net.telnorel.ggcarry;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts the ranking pager and three indicator views in coin, in-play, fpk order, which matches
 * highlightTab positions 0, 1 and 2.
 */
public class RankingPagerFragment extends Fragment {

    /**
     * Set in onActivityCreated, so it is null before then.
     */
    Activity activity;
    TabLayout tabLayout;
    private ViewPager viewPager;
    private View coinView;
    private View inPlayView;
    private View fpkView;

    /**
     * Holds the push_identifier argument as read, even when it matches neither ranking type.
     */
    String pushIdentifier = "";
    /**
     * Stays empty unless onActivityCreated() receives a "MonthlyRanking" or "WeeklyRanking" push identifier; every
     * page fragment the adapter builds is given this bundle.
     */
    Bundle pushBundle = new Bundle();

    private OnFragmentInteractionListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ranking, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must implement OnFragmentInteractionListener, or a RuntimeException naming
        // the context is thrown.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment stops holding the context stored in onAttach(Context).
        listener = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up on the activity, not the inflated view, so these IDs must already be
        // in the activity's hierarchy here.
        activity = getActivity();

        coinView = activity.findViewById(R.id.ranking_view_coin);
        inPlayView = activity.findViewById(R.id.ranking_view_inplay);
        fpkView = activity.findViewById(R.id.ranking_view_fpk);
        tabLayout = (TabLayout) activity.findViewById(R.id.ranking_tablayout);

        viewPager = (ViewPager) activity.findViewById(R.id.viewpager_ranking);

        // The child manager ties the page fragments to this fragment's lifecycle rather than the
        // activity's.
        RankingPagerAdapter pagerAdapter = new RankingPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Index 1 is the in-play page, so the pager opens there in every case.
        viewPager.setCurrentItem(1);

        // Arguments are optional; a missing key reads as "", which matches neither identifier, so
        // nothing is copied or highlighted.
        if (null != getArguments()) {
            pushIdentifier = getArguments().getString("push_identifier", "");
            if ("MonthlyRanking".equals(pushIdentifier) || "WeeklyRanking".equals(pushIdentifier)) {
                // Only the two ranking identifiers are copied, under the same key, into the bundle
                // that getItem passes to every page.
                pushBundle.putString("push_identifier", pushIdentifier);
                viewPager.setCurrentItem(1);
                // This is the only call of highlightTab, so without a matching push the indicator
                // views keep the colours set by the layout.
                highlightTab(1);
            }
        }

    }

    /**
     * Each call builds a new fragment; positions outside 0 to 2 return null.
     */
    class RankingPagerAdapter extends FragmentPagerAdapter {
        RankingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null for any position without a case; getCount keeps positions within 0 to 2.
            Fragment fragment = null;
            switch(position){
                case 0:
                    fragment = new RankingSilverFragment(pushBundle);
                    break;
                case 1:
                    fragment = new RankingInPlayFragment(pushBundle);
                    break;
                case 2:
                    fragment = new RankingFragment(pushBundle);
                    break;
            }
            return fragment;
        }

        /**
         * Delegates unchanged: FragmentPagerAdapter first looks for an existing page in the child
         * manager and calls getItem only when none is found, so a page is not rebuilt each time it
         * is shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public int getCount() {
            // Must agree with the cases in getItem and highlightTab.
            return 3;
        }

        /**
         * Delegates unchanged; FragmentPagerAdapter detaches the page rather than removing it, so
         * its fragment instance stays in the manager.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

    }

    /**
     * Exactly one view gets colorYellow and the other two colorNone; any position outside 0 to 2
     * leaves all three unchanged.
     */
    private void highlightTab(int position) {

        // getResources needs the fragment to be attached to an activity, which holds when this
        // runs from onActivityCreated.
        switch (position) {
            case 0:
                coinView.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                inPlayView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                fpkView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                break;
            case 1:
                coinView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                inPlayView.setBackgroundColor(getResources().getColor(R.color.colorYellow));
                fpkView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                break;
            case 2:
                coinView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                inPlayView.setBackgroundColor(getResources().getColor(R.color.colorNone));
                fpkView.setBackgroundColor(getResources().getColor(R.color.colorYellow));

                break;
        }
    }

    /**
     * Declares no methods; it serves only as the type onAttach requires of the host.
     */
    public interface OnFragmentInteractionListener {
    }

}
