package com.milarel.cardiotrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.milarel.cardiotrainer.CardioTrainer.R;
import com.milarel.cardiotrainer.animation.Animation;
import com.milarel.cardiotrainer.animation.AnimatorTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void theFortyFiveMinuteWorkoutRunsFromTheHomeScreenToTheFinish() throws Exception {
        Activity main = Host.launch().get();
        main.findViewById(R.id.main_workout45LB).performClick();
        Intent customIntent = shadowOf(main).getNextStartedActivity();
        Activity custom = Robolectric.buildActivity(CustomTrainingActivity_.class, customIntent).setup().get();
        assertEquals("420", field(custom, R.id.custom_warmup).getText().toString());

        String[] values = { "2", "1", "2", "", "1", "1", "0", "1", "0", "0", "0" };
        int[] fields = { R.id.custom_warmup, R.id.custom_rest, R.id.custom_ex1, R.id.custom_ex2, R.id.custom_ex3,
                R.id.custom_ex4, R.id.custom_ex5, R.id.custom_ex6, R.id.custom_ex7, R.id.custom_ex8, R.id.custom_ex9 };
        for (int i = 0; i < fields.length; i++) {
            field(custom, fields[i]).setText(values[i]);
        }
        custom.findViewById(R.id.custom_start).performClick();
        Intent exerciseIntent = shadowOf(custom).getNextStartedActivity();
        assertEquals(ExerciseActivity_.class.getName(), exerciseIntent.getComponent().getClassName());
        assertEquals(0, exerciseIntent.getIntExtra(ExerciseActivity.EX_2, -1));
        assertEquals(2, exerciseIntent.getIntExtra(ExerciseActivity.EX_1, -1));

        ExerciseActivity exercise = Robolectric.buildActivity(ExerciseActivity_.class, exerciseIntent).setup().get();
        TextView title = (TextView) exercise.findViewById(R.id.exerciseTitleText);
        TextView description = (TextView) exercise.findViewById(R.id.exerciseDescriptionText);
        List<String> shown = new ArrayList<>();
        assertTrue(Host.waitFor(() -> {
            String now = title.getText() + " | " + description.getText();
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(now)) {
                shown.add(now);
            }
            return title.getText().toString().equals(exercise.getString(R.string.exercise_finish));
        }, 90000));

        assertTrue(shown.toString(), shown.contains("Warm-up | Time left: 0:01"));
        assertTrue(shown.toString(), shown.indexOf("Bridge | Round 1 of 2") < shown.indexOf("Bridge | Round 2 of 2"));
        assertTrue(shown.toString(), shown.indexOf("Knee bends | Round 1 of 1") < shown.indexOf("Rest | "));
        assertTrue(shown.toString(), shown.indexOf("Rest | ") < shown.indexOf("Legs bridge | Round 1 of 1"));
        assertFalse(shown.toString(), shown.toString().contains("Jumping jacks"));

        shadowOf(exercise).clickMenuItem(R.id.menu_pause);
        assertFalse(menuItem(exercise, R.id.menu_pause).isVisible());
        assertTrue(menuItem(exercise, R.id.menu_play).isVisible());
        shadowOf(exercise).clickMenuItem(R.id.menu_play);
        assertTrue(menuItem(exercise, R.id.menu_pause).isVisible());
        assertFalse(menuItem(exercise, R.id.menu_play).isVisible());
        shadowOf(exercise).clickMenuItem(R.id.menu_back);
        assertTrue(exercise.isFinishing());
    }

    @Test
    public void restsComeAfterTheThirdAndSixthExerciseOnlyWhenMoreFollow() {
        assertEquals(Arrays.asList("Warm-up", "Bridge", "Jumping jacks", "Crosser", "Rest", "Knee bends", "Isometry",
                "Legs bridge", "Rest", "Twister", "Shaper", "Swings", "Finished, well done!"),
                plannedParts(5, 1, 1, 1, 1, 1, 1, 1, 1, 1));
        assertEquals(Arrays.asList("Jumping jacks", "Crosser", "Knee bends", "Finished, well done!"),
                plannedParts(0, 0, 1, 1, 1, 0, 0, 0, 0, 0));
        assertEquals(Arrays.asList("Warm-up", "Bridge", "Jumping jacks", "Crosser", "Rest", "Isometry", "Legs bridge",
                "Twister", "Finished, well done!"), plannedParts(5, 1, 1, 1, 0, 1, 1, 1, 0, 0));
    }

    @Test
    public void partsSetToZeroAreLeftOut() {
        assertEquals(Arrays.asList("Bridge", "Shaper", "Finished, well done!"), plannedParts(0, 2, 0, 0, 0, 0, 0, 0, 3, 0));
        assertEquals(Arrays.asList("Finished, well done!"), plannedParts(0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
    }

    @Test
    public void aWorkoutLeftBeforeItsMenuIsReadyIsPaused() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExerciseActivity_.class)
                .putExtra(ExerciseActivity.EX_1, 1);
        ActivityController<ExerciseActivity_> controller = Robolectric.buildActivity(ExerciseActivity_.class, intent)
                .create().start().resume();
        AnimatorTask task = ReflectionHelpers.getField(controller.get(), "animatorTask");
        try {
            controller.pause();
            assertTrue(ReflectionHelpers.<Boolean>getField(task, "pause"));
        } finally {
            task.setFinish(true);
        }
    }

    /** The titles of the parts ExerciseActivity hands its AnimatorTask, in order. */
    private static List<String> plannedParts(int warmup, int... repeats) {
        String[] keys = { ExerciseActivity.EX_1, ExerciseActivity.EX_2, ExerciseActivity.EX_3, ExerciseActivity.EX_4,
                ExerciseActivity.EX_5, ExerciseActivity.EX_6, ExerciseActivity.EX_7, ExerciseActivity.EX_8,
                ExerciseActivity.EX_9 };
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExerciseActivity_.class)
                .putExtra(ExerciseActivity.WARMUP, warmup).putExtra(ExerciseActivity.REST, 30);
        for (int i = 0; i < keys.length; i++) {
            intent.putExtra(keys[i], repeats[i]);
        }
        ExerciseActivity exercise = Robolectric.buildActivity(ExerciseActivity_.class, intent).setup().get();
        AnimatorTask task = ReflectionHelpers.getField(exercise, "animatorTask");
        task.setFinish(true);
        Animation[] animations = ReflectionHelpers.getField(ReflectionHelpers.getField(task, "mWorker"), "mParams");
        List<String> parts = new ArrayList<>();
        for (Animation animation : animations) {
            if (parts.isEmpty() || !parts.get(parts.size() - 1).equals(animation.getTitle())) {
                parts.add(animation.getTitle());
            }
        }
        return parts;
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static com.actionbarsherlock.view.MenuItem menuItem(ExerciseActivity activity, int id) {
        com.actionbarsherlock.view.Menu menu = ReflectionHelpers.getField(activity, "mainMenu");
        return menu.findItem(id);
    }
}
