/*
 * Opens simple pages directly through Robolectric, with no backend or start path. The tests check
 * that the back controls finish their pages, the chat page's URL, and the tutorial pager's
 * last-page button.
 */
package net.telnorel.ggcarry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StaticPagesTest {

    private static <T extends Activity> void backCloses(Class<T> type, int backId) {
        // setup() takes the activity through create, start and resume, so its views exist and
        // clicks reach their listeners.
        T activity = Robolectric.buildActivity(type).setup().get();
        activity.findViewById(backId).performClick();
        // The class name is the failure message, telling which page did not close.
        assertTrue(type.getSimpleName(), activity.isFinishing());
    }

    @Test
    public void aboutLicenceAndStoreCloseWithTheirBackControls() {
        backCloses(AboutActivity.class, R.id.about_textView_back);
        backCloses(LicenceActivity.class, R.id.licence_textView_back);
        backCloses(StoreActivity.class, R.id.store_imageView_back);
    }

    @Test
    public void liveChatLoadsTheChatServerAndCloses() {
        CSActivity activity = Robolectric.buildActivity(CSActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.cs_webView);
        // The chat URL is the CS_chatServer string with fixed siteId and planId parameters.
        assertEquals(activity.getString(R.string.CS_chatServer) + "?siteId=1&planId=1",
                Shadows.shadowOf(web).getLastLoadedUrl());
        activity.findViewById(R.id.cs_imageView_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tutorialShowsGoOnlyOnTheLastOfThreePages() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().visible().get();
        ViewPager pager = activity.findViewById(R.id.tutorial_pager);
        View go = activity.findViewById(R.id.tutorial_imageView_goIKnow);
        assertEquals(3, pager.getAdapter().getCount());
        // The go button stays invisible on pages 0 and 1 and must appear once the pager reaches
        // index 2.
        assertEquals(View.INVISIBLE, go.getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, go.getVisibility());
        go.performClick();
        assertTrue(activity.isFinishing());
    }
}
