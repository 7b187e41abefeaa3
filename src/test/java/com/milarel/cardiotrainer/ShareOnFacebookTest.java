package com.milarel.cardiotrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.milarel.cardiotrainer.CardioTrainer.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareOnFacebookTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @After
    public void tearDown() {
        System.clearProperty("facebook.user.id");
        System.clearProperty("facebook.user.name");
    }

    @Test
    public void shareSignsInAndPostsTheAppsMessageToTheWall() throws Exception {
        System.setProperty("facebook.user.id", "1001");
        System.setProperty("facebook.user.name", "Jan Kowalski");
        Activity share = openShareScreen();
        int postsBefore = Facebook.getPosts().size();

        share.findViewById(R.id.share_button).performClick();
        String posted = share.getString(R.string.facebook_posted);
        assertTrue(Host.waitFor(() -> posted.equals(ShadowToast.getTextOfLatestToast()), 10000));
        List<Bundle> posts = Facebook.getPosts();
        assertEquals(postsBefore + 1, posts.size());
        assertEquals(share.getString(R.string.facbook_msg), posts.get(posts.size() - 1).getString("message"));
        assertTrue(share.isFinishing());
    }

    @Test
    public void withNoUserTheSignInIsCancelledAndNothingIsPosted() throws Exception {
        Activity share = openShareScreen();
        int postsBefore = Facebook.getPosts().size();

        share.findViewById(R.id.share_button).performClick();
        Host.waitFor(() -> false, 500);
        assertEquals(share.getString(R.string.facebook_auth_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(postsBefore, Facebook.getPosts().size());
        assertFalse(share.isFinishing());
        share.findViewById(R.id.cancel_button).performClick();
        assertTrue(share.isFinishing());
    }

    private static Activity openShareScreen() throws Exception {
        Activity main = Host.launch().get();
        main.findViewById(R.id.main_shareOnFacebookLB).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity share = Robolectric.buildActivity(ShareOnFacebook_.class, intent).setup().get();
        assertTrue(Host.visibleTexts(share.getWindow().getDecorView()).contains(main.getString(R.string.facbook_msg)));
        return share;
    }
}
