package com.milarel.cardiotrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.milarel.cardiotrainer.CardioTrainer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void theGuideShowsEachExerciseAndWrapsAtBothEnds() throws Exception {
        Host.setUp();
        Activity main = Host.launch().get();
        main.findViewById(R.id.main_infoLB).performClick();
        Activity info = Robolectric.buildActivity(InfoActivity_.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Spinner selector = (Spinner) info.findViewById(R.id.infoSelector);
        ImageView image = (ImageView) info.findViewById(R.id.infoImage);
        TextView text = (TextView) info.findViewById(R.id.infoText);

        assertShows(info, 0, R.string.info_ex1, R.drawable.ex1a);
        assertTrue(((AnimationDrawable) image.getDrawable()).isRunning());

        selector.setSelection(4);
        Host.waitFor(() -> text.getText().toString().equals(info.getString(R.string.info_ex5)), 2000);
        assertShows(info, 4, R.string.info_ex5, R.drawable.ex5a);

        selector.setSelection(8);
        Host.waitFor(() -> text.getText().toString().equals(info.getString(R.string.info_ex9)), 2000);
        info.findViewById(R.id.next_exercise).performClick();
        assertShows(info, 0, R.string.info_ex1, R.drawable.ex1a);
        info.findViewById(R.id.previous_exercise).performClick();
        assertShows(info, 8, R.string.info_ex9, R.drawable.ex9a);

        shadowOf(info).clickMenuItem(R.id.menu_back);
        assertTrue(info.isFinishing());
    }

    private static void assertShows(Activity info, int position, int text, int firstFrame) throws Exception {
        Host.waitFor(() -> false, 100);
        assertEquals(position, ((Spinner) info.findViewById(R.id.infoSelector)).getSelectedItemPosition());
        assertEquals(info.getString(text), ((TextView) info.findViewById(R.id.infoText)).getText().toString());
        AnimationDrawable animation = (AnimationDrawable) ((ImageView) info.findViewById(R.id.infoImage)).getDrawable();
        assertEquals(firstFrame, shadowOf(animation.getFrame(0)).getCreatedFromResId());
    }
}
