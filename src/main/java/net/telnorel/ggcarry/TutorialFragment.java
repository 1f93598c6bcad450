/*
 * Builds a tutorial page whose only content is a TextView showing the key given to newInstance.
 * The key travels in the fragment's arguments Bundle, which Android keeps when it recreates the
 * fragment.
 */
package net.telnorel.ggcarry;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One page of the tutorial, named by its key ("1", "2" or "3").
 */
public class TutorialFragment extends Fragment {

    private static final String KEY = "key";

    public static Fragment newInstance(String key) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putString(KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a TextView, or this cast fails. getArguments() is filled only
        // by newInstance, so the fragment must be created through it.
        TextView page = (TextView) inflater.inflate(R.layout.fragment_tutorial, container, false);
        page.setText(getArguments().getString(KEY));
        return page;
    }
}
