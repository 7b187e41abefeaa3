package com.milarel.cardiotrainer.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.milarel.cardiotrainer.CardioTrainer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginHelperTest {

    @Test
    public void aFailedOrErrorProfileReplyIsAFailedSignInAndRunsNoCallback() {
        Context context = RuntimeEnvironment.getApplication();
        FacebookLoginHelper helper = new FacebookLoginHelper();
        helper.initialize(context);
        boolean[] called = { false };
        ICallback callback = () -> called[0] = true;
        for (String reply : new String[] { null, "{\"error\":{\"message\":\"An active access token must be used.\"}}" }) {
            ShadowToast.reset();
            helper.new FacebookQueryTask(callback).onPostExecute(reply);
            assertEquals(context.getString(R.string.facebook_auth_failed), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(called[0]);
        assertNull(helper.getFacebookName());
    }
}
