/*
 * Builds and plays a guided workout screen: it reads a warmup length, a rest length and repetition
 * counts for nine exercises from the launching intent, then turns them into an ordered list of
 * Animation objects that an AnimatorTask plays on the shared image and text views. Sound clips are
 * loaded once into a SoundPool, and their lengths, measured with MediaPlayer, set how long each
 * Frame is shown so no clip is cut short. Rest pauses are inserted after every third exercise
 * actually included, and a finish announcement always closes the list. Menu items and the back key
 * only flip pause or finish flags on the running task.
 */
package com.milarel.cardiotrainer;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.ViewById;
import com.milarel.cardiotrainer.CardioTrainer.R;
import com.milarel.cardiotrainer.animation.Animation;
import com.milarel.cardiotrainer.animation.AnimatorTask;
import com.milarel.cardiotrainer.animation.Frame;
import com.milarel.cardiotrainer.animation.RemainingTimeDescriptionStrategy;
import com.milarel.cardiotrainer.animation.RepeatDescriptionStrategy;
import com.milarel.cardiotrainer.payments.PaymentStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@EActivity(R.layout.activity_exercise)
@OptionsMenu(R.menu.activity_exercise)
public class ExerciseActivity extends SherlockActivity
{
    /**
     * Keys of the int extras read in initialization; WARMUP and REST carry durations, the EX_ keys
     * carry repetition counts, and an absent key reads as 0, which drops that part from the
     * workout.
     */
    public static final String WARMUP = "warmup";
    public static final String EX_1 = "ex1";
    public static final String EX_2 = "ex2";
    public static final String EX_3 = "ex3";
    public static final String EX_4 = "ex4";
    public static final String EX_5 = "ex5";
    public static final String EX_6 = "ex6";
    public static final String EX_7 = "ex7";
    public static final String EX_8 = "ex8";
    public static final String EX_9 = "ex9";
    /**
     * The key value is upper case, unlike the others, so a caller must put the extra under exactly
     * this constant and not a lower-case literal.
     */
    public static final String REST = "REST";
    /**
     * Maps a raw resource id to the sound id that SoundPool.load returned for it; the same map
     * object is handed to the AnimatorTask, which sees entries added after its construction.
     */
    HashMap<Integer, Integer> soundPoolMap;
    /**
     * Maps a raw resource id to the clip length in milliseconds from getSoundDuration; used only
     * while building frames, so each announcement frame lasts at least as long as its clip.
     */
    HashMap<Integer, Integer> soundDurationMap;
    /**
     * Set in onPrepareOptionsMenu and used to swap the pause and play items; stays null until the
     * menu is prepared.
     */
    private Menu mainMenu;
    private SoundPool soundPool;
    @ViewById
    protected ImageView exerciseImage;
    @ViewById
    protected TextView exerciseDescriptionText;
    @ViewById
    protected TextView exerciseTitleText;
    /**
     * Created in initialization and started there with the whole animation list; the menu
     * handlers, the back key and onPause only set its pause and finish flags.
     */
    private AnimatorTask animatorTask;
    private PaymentStatus paymentStatus = PaymentStatus.getInstance();

    /**
     * Performs base initialization of activity. Setup animations and their content based on
     * exercises duration send through intent. First initializes whole chosen exercises, then
     * decorate them with proper animations implementations, descriptions and sounds.
     */
    @AfterViews
    protected void initialization()
    {
        // Orientation is fixed before anything else, so the screen stays in whichever orientation
        // it is in when the workout starts.
        lockOrientation();
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Makes the hardware volume keys adjust the music stream, the same stream the SoundPool
        // below plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        soundPoolMap = new HashMap<Integer, Integer>();
        soundDurationMap = new HashMap<Integer, Integer>();
        // At most one stream plays at once, so announcements and counts never overlap.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // The task is built before the sounds are loaded, but it holds a reference to the same
        // soundPoolMap instance, so the ids put below are visible to it.
        animatorTask = new AnimatorTask(exerciseImage, getApplicationContext(), soundPool, soundPoolMap,
                exerciseTitleText, exerciseDescriptionText);

        // Each clip is registered in both maps under its raw resource id: load gives the SoundPool
        // id with priority 1, and getSoundDuration gives its length; every later
        // soundDurationMap.get must use a key registered here or unboxing the null result throws.
        soundPoolMap.put(R.raw.change, soundPool.load(getApplicationContext(), R.raw.change, 1));
        soundDurationMap.put(R.raw.change, getSoundDuration(R.raw.change));

        soundPoolMap.put(R.raw.rest, soundPool.load(getApplicationContext(), R.raw.rest, 1));
        soundDurationMap.put(R.raw.rest, getSoundDuration(R.raw.rest));

        soundPoolMap.put(R.raw.finish, soundPool.load(getApplicationContext(), R.raw.finish, 1));
        soundDurationMap.put(R.raw.finish, getSoundDuration(R.raw.finish));

        soundPoolMap.put(R.raw.get_ready, soundPool.load(getApplicationContext(), R.raw.get_ready, 1));
        soundDurationMap.put(R.raw.get_ready, getSoundDuration(R.raw.get_ready));

        soundPoolMap.put(R.raw.one, soundPool.load(getApplicationContext(), R.raw.one, 1));
        soundDurationMap.put(R.raw.one, getSoundDuration(R.raw.one));

        soundPoolMap.put(R.raw.two, soundPool.load(getApplicationContext(), R.raw.two, 1));
        soundDurationMap.put(R.raw.two, getSoundDuration(R.raw.two));

        //ex
        soundPoolMap.put(R.raw.warmup, soundPool.load(getApplicationContext(), R.raw.warmup, 1));
        soundDurationMap.put(R.raw.warmup, getSoundDuration(R.raw.warmup));

        // Exercise-name clips, one per exercise; each is used once as the second frame of that
        // exercise's announcement animation.
        soundPoolMap.put(R.raw.bridge, soundPool.load(getApplicationContext(), R.raw.bridge, 1));
        soundDurationMap.put(R.raw.bridge, getSoundDuration(R.raw.bridge));

        soundPoolMap.put(R.raw.crosser, soundPool.load(getApplicationContext(), R.raw.crosser, 1));
        soundDurationMap.put(R.raw.crosser, getSoundDuration(R.raw.crosser));

        soundPoolMap.put(R.raw.isometry, soundPool.load(getApplicationContext(), R.raw.isometry, 1));
        soundDurationMap.put(R.raw.isometry, getSoundDuration(R.raw.isometry));

        soundPoolMap.put(R.raw.jumping, soundPool.load(getApplicationContext(), R.raw.jumping, 1));
        soundDurationMap.put(R.raw.jumping, getSoundDuration(R.raw.jumping));

        soundPoolMap.put(R.raw.knee_bends, soundPool.load(getApplicationContext(), R.raw.knee_bends, 1));
        soundDurationMap.put(R.raw.knee_bends, getSoundDuration(R.raw.knee_bends));

        soundPoolMap.put(R.raw.legs_bridge, soundPool.load(getApplicationContext(), R.raw.legs_bridge, 1));
        soundDurationMap.put(R.raw.legs_bridge, getSoundDuration(R.raw.legs_bridge));

        soundPoolMap.put(R.raw.shaper, soundPool.load(getApplicationContext(), R.raw.shaper, 1));
        soundDurationMap.put(R.raw.shaper, getSoundDuration(R.raw.shaper));

        soundPoolMap.put(R.raw.swings, soundPool.load(getApplicationContext(), R.raw.swings, 1));
        soundDurationMap.put(R.raw.swings, getSoundDuration(R.raw.swings));

        soundPoolMap.put(R.raw.twister, soundPool.load(getApplicationContext(), R.raw.twister, 1));
        soundDurationMap.put(R.raw.twister, getSoundDuration(R.raw.twister));


        Resources res = getResources();
        // With test false every setDuration and setRepeats below takes the intent value; true
        // swaps in fixed values, 3 for warmup and repeats and 5 for rests.
        boolean test = false;
        // A single strategy instance is shared by the warmup countdown and every rest countdown,
        // while each repeat animation gets its own RepeatDescriptionStrategy.
        RemainingTimeDescriptionStrategy remainingTimeDescriptionStrategy = new RemainingTimeDescriptionStrategy();
        Animation a;
        List<Animation> animations = new ArrayList<Animation>();

        // getIntExtra falls back to 0, so any value not supplied in the intent leaves that block
        // out entirely.
        int warmupDuration = getIntent().getIntExtra(WARMUP, 0);
        int restDuration = getIntent().getIntExtra(REST, 0);
        int ex1Reps = getIntent().getIntExtra(EX_1, 0);
        int ex2Reps = getIntent().getIntExtra(EX_2, 0);
        int ex3Reps = getIntent().getIntExtra(EX_3, 0);
        int ex4Reps = getIntent().getIntExtra(EX_4, 0);
        int ex5Reps = getIntent().getIntExtra(EX_5, 0);
        int ex6Reps = getIntent().getIntExtra(EX_6, 0);
        int ex7Reps = getIntent().getIntExtra(EX_7, 0);
        int ex8Reps = getIntent().getIntExtra(EX_8, 0);
        int ex9Reps = getIntent().getIntExtra(EX_9, 0);

        // Finds the highest-numbered exercise with a nonzero count by walking down from ex9; for
        // example ex9 = 0, ex8 = 0, ex7 = 12 gives 7, and all nine at 0 gives 1. It keeps a rest
        // from being added right before the finish.
        int lastExercise = 9;
        if (ex9Reps == 0)
        {
            lastExercise = 8;
            if (ex8Reps == 0)
            {
                lastExercise = 7;
                if (ex7Reps == 0)
                {
                    lastExercise = 6;
                    if (ex6Reps == 0)
                    {
                        lastExercise = 5;
                        if (ex5Reps == 0)
                        {
                            lastExercise = 4;
                            if (ex4Reps == 0)
                            {
                                lastExercise = 3;
                                if (ex3Reps == 0)
                                {
                                    lastExercise = 2;
                                    if (ex2Reps == 0)
                                    {
                                        lastExercise = 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Counts only the exercises actually included, so rests follow the third and sixth
        // included exercise rather than fixed exercise numbers.
        int exNum = 0;
        // Warmup adds two animations: a title with the warmup clip, then a timed countdown; a zero
        // duration skips both.
        if (warmupDuration != 0)
        {

            a = new Animation(res.getString(R.string.exercise_warmup), null);
            // The frame lasts at least 1000 ms; for example a 1400 ms warmup clip stretches it to
            // 1400 ms, a 700 ms clip leaves 1000 ms.
            a.addFrame(new Frame(R.drawable.jj1, getMax(1000, soundDurationMap
                    .get(R.raw.warmup)), R.raw.warmup));
            animations.add(a);

            // The second warmup animation has a description string and the remaining-time
            // strategy, so its text shows time left rather than repetitions.
            a = new Animation(getResources().getString(R.string.exercise_warmup),
                    res.getString(R.string.exercise_desc_remain));
            if (!test)
            {
                a.setDuration(warmupDuration);
            }
            else
            {
                a.setDuration(3);
            }
            a.setDescriptionStrategy(remainingTimeDescriptionStrategy);
            // Two alternating pictures, each paired with the clip for one or two and lasting at
            // least 800 ms, form the warmup loop.
            a.addFrame(new Frame(R.drawable.jj1, getMax(800, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.jj2, getMax(800, soundDurationMap.get(R.raw.two)), R.raw.two));
            animations.add(a);
        }

        // Every exercise block follows the same shape: an announcement animation with a null
        // description, then a repeating animation whose frames alternate the one and two clips.
        if (ex1Reps != 0)
        {
            exNum++;
            //widok
            a = new Animation(getResources().getString(R.string.exercise_ex1), null);
            // The announcement shows a single picture for the get_ready clip plus 100 ms, then for
            // the exercise-name clip plus 2000 ms, giving time to get into position.
            a.addFrame(new Frame(R.drawable.ex1b, soundDurationMap.get(R.raw.get_ready) + 100, R.raw.get_ready));
            a.addFrame(new Frame(R.drawable.ex1b, soundDurationMap.get(R.raw.bridge) + 2000, R.raw.bridge));
            animations.add(a);

            //zarys animacji
            a = new Animation(getResources().getString(R.string.exercise_ex1),
                    res.getString(R.string.exercise_desc_repeat));
            // The count from the intent is passed unchanged to setRepeats; what one repetition
            // spans is decided by Animation.
            if (!test)
            {
                a.setRepeats(ex1Reps);
            }
            else
            {
                a.setRepeats(3);
            }
            a.setDescriptionStrategy(new RepeatDescriptionStrategy());
            // Four frames alternate the base picture with two different end pictures while the
            // counts go one, two, one, two; each frame lasts at least 800 ms or the clip length if
            // longer.
            a.addFrame(new Frame(R.drawable.ex1a, getMax(800, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex1b, getMax(800, soundDurationMap.get(R.raw.two)), R.raw.two));
            a.addFrame(new Frame(R.drawable.ex1a, getMax(800, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex1c, getMax(800, soundDurationMap.get(R.raw.two)), R.raw.two));
            animations.add(a);
        }

        // Same layout as ex1 with its own pictures and the jumping name clip.
        if (ex2Reps != 0)
        {
            exNum++;
            //widok
            a = new Animation(getResources().getString(R.string.exercise_ex2), null);
            a.addFrame(new Frame(R.drawable.ex2a, soundDurationMap.get(R.raw.get_ready) + 100, R.raw.get_ready));
            a.addFrame(new Frame(R.drawable.ex2a, soundDurationMap.get(R.raw.jumping) + 2000, R.raw.jumping));
            animations.add(a);

            //zarys animacji
            a = new Animation(getResources().getString(R.string.exercise_ex2),
                    res.getString(R.string.exercise_desc_repeat));
            if (!test)
            {
                a.setRepeats(ex2Reps);
            }
            else
            {
                a.setRepeats(3);
            }
            a.setDescriptionStrategy(new RepeatDescriptionStrategy());
            a.addFrame(new Frame(R.drawable.ex2a, getMax(800, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex2c, getMax(800, soundDurationMap.get(R.raw.two)), R.raw.two));
            a.addFrame(new Frame(R.drawable.ex2b, getMax(800, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex2d, getMax(800, soundDurationMap.get(R.raw.two)), R.raw.two));
            animations.add(a);
        }

        // Same layout as ex1 with its own pictures and the crosser name clip.
        if (ex3Reps != 0)
        {
            exNum++;
            //widok
            a = new Animation(getResources().getString(R.string.exercise_ex3), null);
            a.addFrame(new Frame(R.drawable.ex3c, soundDurationMap.get(R.raw.get_ready) + 100, R.raw.get_ready));
            a.addFrame(new Frame(R.drawable.ex3c, soundDurationMap.get(R.raw.crosser) + 2000, R.raw.crosser));
            animations.add(a);

            //zarys animacji
            a = new Animation(getResources().getString(R.string.exercise_ex3),
                    res.getString(R.string.exercise_desc_repeat));
            if (!test)
            {
                a.setRepeats(ex3Reps);
            }
            else
            {
                a.setRepeats(3);
            }
            a.setDescriptionStrategy(new RepeatDescriptionStrategy());
            a.addFrame(new Frame(R.drawable.ex3c, getMax(800, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex3a, getMax(800, soundDurationMap.get(R.raw.two)), R.raw.two));
            a.addFrame(new Frame(R.drawable.ex3d, getMax(800, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex3b, getMax(800, soundDurationMap.get(R.raw.two)), R.raw.two));
            animations.add(a);
        }

        // A rest (announcement followed by a countdown) goes in right after the exercise that
        // brings the running count to 3 or 6, when a later exercise follows it. The same check
        // follows every exercise block from ex3 onward.
        if (ex3Reps != 0 && lastExercise > 3 && (exNum == 3 || exNum == 6))
        {
            //widok
            a = new Animation(getResources().getString(R.string.exercise_rest), null);
            // Rest announcement: the rest picture for the rest clip plus 100 ms, with no
            // description.
            a.addFrame(new Frame(R.drawable.rest, soundDurationMap.get(R.raw.rest) + 100, R.raw.rest));
            animations.add(a);

            //odliczanie
            a = new Animation(getResources().getString(R.string.exercise_rest),
                    getResources().getString(R.string.exercise_desc_remain));
            if (!test)
            {
                // Rest length comes from the REST extra; the same value is used for every rest in
                // the workout.
                a.setDuration(restDuration);
            }
            else
            {
                a.setDuration(5);
            }
            a.setDescriptionStrategy(remainingTimeDescriptionStrategy);
            // The countdown plays one fixed 500 ms frame of the rest picture, which does not
            // depend on any clip length.
            a.addFrame(new Frame(R.drawable.rest, 500, -1));
            animations.add(a);
        }
        // Same layout as ex1, but frames last at least 1000 ms instead of 800 ms.
        if (ex4Reps != 0)
        {
            exNum++;
            //widok
            a = new Animation(getResources().getString(R.string.exercise_ex4), null);
            a.addFrame(new Frame(R.drawable.ex4a, soundDurationMap.get(R.raw.get_ready) + 100, R.raw.get_ready));
            a.addFrame(new Frame(R.drawable.ex4a, soundDurationMap.get(R.raw.knee_bends) + 2000, R.raw.knee_bends));
            animations.add(a);

            //zarys animacji
            a = new Animation(getResources().getString(R.string.exercise_ex4),
                    res.getString(R.string.exercise_desc_repeat));
            if (!test)
            {
                a.setRepeats(ex4Reps);
            }
            else
            {
                a.setRepeats(3);
            }
            a.setDescriptionStrategy(new RepeatDescriptionStrategy());
            a.addFrame(new Frame(R.drawable.ex4a, getMax(1000, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex4b, getMax(1000, soundDurationMap.get(R.raw.two)), R.raw.two));
            a.addFrame(new Frame(R.drawable.ex4a, getMax(1000, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex4c, getMax(1000, soundDurationMap.get(R.raw.two)), R.raw.two));
            animations.add(a);
        }

        // For example with ex1, ex3 and ex4 selected and ex2 skipped, exNum reaches 3 here, so a
        // rest follows ex4 if any later exercise is selected.
        if (ex4Reps != 0 && lastExercise > 4 && (exNum == 3 || exNum == 6))
        {
            //widok
            a = new Animation(getResources().getString(R.string.exercise_rest), null);
            a.addFrame(new Frame(R.drawable.rest, soundDurationMap.get(R.raw.rest) + 100, R.raw.rest));
            animations.add(a);

            //odliczanie
            a = new Animation(getResources().getString(R.string.exercise_rest),
                    getResources().getString(R.string.exercise_desc_remain));
            if (!test)
            {
                a.setDuration(restDuration);
            }
            else
            {
                a.setDuration(5);
            }
            a.setDescriptionStrategy(remainingTimeDescriptionStrategy);
            a.addFrame(new Frame(R.drawable.rest, 500, -1));
            animations.add(a);
        }

        // The ex5 block differs from the others: two counted sets separated by a change
        // announcement, both using the same ex5Reps count.
        if (ex5Reps != 0)
        {
            exNum++;
            //widok
            a = new Animation(getResources().getString(R.string.exercise_ex5), null);
            a.addFrame(new Frame(R.drawable.ex5a, soundDurationMap.get(R.raw.get_ready) + 100, R.raw.get_ready));
            // The name clip gets 3000 ms extra here instead of 2000 ms.
            a.addFrame(new Frame(R.drawable.ex5a, soundDurationMap.get(R.raw.isometry) + 3000, R.raw.isometry));
            animations.add(a);

            //zarys animacji
            a = new Animation(getResources().getString(R.string.exercise_ex5),
                    res.getString(R.string.exercise_desc_repeat));
            if (!test)
            {
                a.setRepeats(ex5Reps);
            }
            else
            {
                a.setRepeats(3);
            }
            a.setDescriptionStrategy(new RepeatDescriptionStrategy());
            // The first set alternates only two pictures, each frame at least 1000 ms.
            a.addFrame(new Frame(R.drawable.ex5a, getMax(1000, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex5b, getMax(1000, soundDurationMap.get(R.raw.two)), R.raw.two));
            animations.add(a);

            // The change announcement holds the base picture for the change clip plus 3000 ms
            // before the second set starts.
            a = new Animation(getResources().getString(R.string.exercise_ex5), null);
            a.addFrame(new Frame(R.drawable.ex5a, soundDurationMap.get(R.raw.change) + 3000, R.raw.change));
            animations.add(a);

            //zarys animacji
            a = new Animation(getResources().getString(R.string.exercise_ex5),
                    res.getString(R.string.exercise_desc_repeat));
            // The second set repeats ex5Reps again but with frames of at least 800 ms rather than
            // 1000 ms.
            if (!test)
            {
                a.setRepeats(ex5Reps);
            }
            else
            {
                a.setRepeats(3);
            }
            a.setDescriptionStrategy(new RepeatDescriptionStrategy());
            a.addFrame(new Frame(R.drawable.ex5a, getMax(800, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex5b, getMax(800, soundDurationMap.get(R.raw.two)), R.raw.two));
            animations.add(a);
        }

        if (ex5Reps != 0 && lastExercise > 5 && (exNum == 3 || exNum == 6))
        {
            //widok
            a = new Animation(getResources().getString(R.string.exercise_rest), null);
            a.addFrame(new Frame(R.drawable.rest, soundDurationMap.get(R.raw.rest) + 100, R.raw.rest));
            animations.add(a);

            //odliczanie
            a = new Animation(getResources().getString(R.string.exercise_rest),
                    getResources().getString(R.string.exercise_desc_remain));
            if (!test)
            {
                a.setDuration(restDuration);
            }
            else
            {
                a.setDuration(5);
            }
            a.setDescriptionStrategy(remainingTimeDescriptionStrategy);
            a.addFrame(new Frame(R.drawable.rest, 500, -1));
            animations.add(a);
        }

        // Same layout as ex1 with four distinct pictures and the legs_bridge name clip.
        if (ex6Reps != 0)
        {
            exNum++;
            //widok
            a = new Animation(getResources().getString(R.string.exercise_ex6), null);
            a.addFrame(new Frame(R.drawable.ex6a, soundDurationMap.get(R.raw.get_ready) + 100, R.raw.get_ready));
            a.addFrame(new Frame(R.drawable.ex6a, soundDurationMap.get(R.raw.legs_bridge) + 2000, R.raw.legs_bridge));
            animations.add(a);

            //zarys animacji
            a = new Animation(getResources().getString(R.string.exercise_ex6),
                    res.getString(R.string.exercise_desc_repeat));
            if (!test)
            {
                a.setRepeats(ex6Reps);
            }
            else
            {
                a.setRepeats(3);
            }
            a.setDescriptionStrategy(new RepeatDescriptionStrategy());
            a.addFrame(new Frame(R.drawable.ex6a, getMax(800, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex6b, getMax(800, soundDurationMap.get(R.raw.two)), R.raw.two));
            a.addFrame(new Frame(R.drawable.ex6c, getMax(800, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex6d, getMax(800, soundDurationMap.get(R.raw.two)), R.raw.two));
            animations.add(a);
        }

        // Reached with exNum 6 when all six first exercises are selected, so the second rest
        // normally falls here.
        if (ex6Reps != 0 && lastExercise > 6 && (exNum == 3 || exNum == 6))
        {
            //widok
            a = new Animation(getResources().getString(R.string.exercise_rest), null);
            a.addFrame(new Frame(R.drawable.rest, soundDurationMap.get(R.raw.rest) + 100, R.raw.rest));
            animations.add(a);

            //odliczanie
            a = new Animation(getResources().getString(R.string.exercise_rest),
                    getResources().getString(R.string.exercise_desc_remain));
            if (!test)
            {
                a.setDuration(restDuration);
            }
            else
            {
                a.setDuration(5);
            }
            a.setDescriptionStrategy(remainingTimeDescriptionStrategy);
            a.addFrame(new Frame(R.drawable.rest, 500, -1));
            animations.add(a);
        }

        // Same layout as ex1 with four distinct pictures and the twister name clip.
        if (ex7Reps != 0)
        {
            exNum++;
            //widok
            a = new Animation(getResources().getString(R.string.exercise_ex7), null);
            a.addFrame(new Frame(R.drawable.ex7a, soundDurationMap.get(R.raw.get_ready) + 100, R.raw.get_ready));
            a.addFrame(new Frame(R.drawable.ex7a, soundDurationMap.get(R.raw.twister) + 2000, R.raw.twister));
            animations.add(a);

            //zarys animacji
            a = new Animation(getResources().getString(R.string.exercise_ex7),
                    res.getString(R.string.exercise_desc_repeat));
            if (!test)
            {
                a.setRepeats(ex7Reps);
            }
            else
            {
                a.setRepeats(3);
            }
            a.setDescriptionStrategy(new RepeatDescriptionStrategy());
            a.addFrame(new Frame(R.drawable.ex7a, getMax(800, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex7b, getMax(800, soundDurationMap.get(R.raw.two)), R.raw.two));
            a.addFrame(new Frame(R.drawable.ex7c, getMax(800, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex7d, getMax(800, soundDurationMap.get(R.raw.two)), R.raw.two));
            animations.add(a);
        }

        if (ex7Reps != 0 && lastExercise > 7 && (exNum == 3 || exNum == 6))
        {
            //widok
            a = new Animation(getResources().getString(R.string.exercise_rest), null);
            a.addFrame(new Frame(R.drawable.rest, soundDurationMap.get(R.raw.rest) + 100, R.raw.rest));
            animations.add(a);

            //odliczanie
            a = new Animation(getResources().getString(R.string.exercise_rest),
                    getResources().getString(R.string.exercise_desc_remain));
            if (!test)
            {
                a.setDuration(restDuration);
            }
            else
            {
                a.setDuration(5);
            }
            a.setDescriptionStrategy(remainingTimeDescriptionStrategy);
            a.addFrame(new Frame(R.drawable.rest, 500, -1));
            animations.add(a);
        }

        // Same layout as ex1, but each frame lasts at least 1200 ms.
        if (ex8Reps != 0)
        {
            exNum++;
            //widok
            a = new Animation(getResources().getString(R.string.exercise_ex8), null);
            a.addFrame(new Frame(R.drawable.ex8a, soundDurationMap.get(R.raw.get_ready) + 100, R.raw.get_ready));
            a.addFrame(new Frame(R.drawable.ex8a, soundDurationMap.get(R.raw.shaper) + 2000, R.raw.shaper));
            animations.add(a);

            //zarys animacji
            a = new Animation(getResources().getString(R.string.exercise_ex8),
                    res.getString(R.string.exercise_desc_repeat));
            if (!test)
            {
                a.setRepeats(ex8Reps);
            }
            else
            {
                a.setRepeats(3);
            }
            a.setDescriptionStrategy(new RepeatDescriptionStrategy());
            a.addFrame(new Frame(R.drawable.ex8a, getMax(1200, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex8b, getMax(1200, soundDurationMap.get(R.raw.two)), R.raw.two));
            a.addFrame(new Frame(R.drawable.ex8c, getMax(1200, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex8d, getMax(1200, soundDurationMap.get(R.raw.two)), R.raw.two));
            animations.add(a);
        }

        // lastExercise > 8 holds only when ex9 is selected, so a rest after ex8 never precedes the
        // finish announcement directly.
        if (ex8Reps != 0 && lastExercise > 8 && (exNum == 3 || exNum == 6))
        {
            //widok
            a = new Animation(getResources().getString(R.string.exercise_rest), null);
            a.addFrame(new Frame(R.drawable.rest, soundDurationMap.get(R.raw.rest) + 100, R.raw.rest));
            animations.add(a);

            //odliczanie
            a = new Animation(getResources().getString(R.string.exercise_rest),
                    getResources().getString(R.string.exercise_desc_remain));
            if (!test)
            {
                a.setDuration(restDuration);
            }
            else
            {
                a.setDuration(5);
            }
            a.setDescriptionStrategy(remainingTimeDescriptionStrategy);
            a.addFrame(new Frame(R.drawable.rest, 500, -1));
            animations.add(a);
        }

        // No rest check follows ex9 because it is always the last exercise; its counted set
        // alternates just two pictures.
        if (ex9Reps != 0)
        {
            exNum++;
            //widok
            a = new Animation(getResources().getString(R.string.exercise_ex9), null);
            a.addFrame(new Frame(R.drawable.ex9a, soundDurationMap.get(R.raw.get_ready) + 100, R.raw.get_ready));
            a.addFrame(new Frame(R.drawable.ex9a, soundDurationMap.get(R.raw.swings) + 2000, R.raw.swings));
            animations.add(a);

            //zarys animacji
            a = new Animation(getResources().getString(R.string.exercise_ex9),
                    res.getString(R.string.exercise_desc_repeat));
            if (!test)
            {
                a.setRepeats(ex9Reps);
            }
            else
            {
                a.setRepeats(3);
            }
            a.setDescriptionStrategy(new RepeatDescriptionStrategy());
            a.addFrame(new Frame(R.drawable.ex9a, getMax(800, soundDurationMap.get(R.raw.one)), R.raw.one));
            a.addFrame(new Frame(R.drawable.ex9b, getMax(800, soundDurationMap.get(R.raw.two)), R.raw.two));
            animations.add(a);
        }

        // The finish announcement is always appended, so the list is never empty even if every
        // count and the warmup are 0.
        a = new Animation(getResources().getString(R.string.exercise_finish), null);
        a.addFrame(new Frame(R.drawable.rest, soundDurationMap.get(R.raw.finish) + 100, R.raw.finish));
        animations.add(a);

        // The whole list is built before the task starts; nothing is added to it afterwards.
        animatorTask.execute(animations.toArray(new Animation[]{}));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Stored so the pause and play handlers can toggle the two items' visibility later.
        mainMenu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    @OptionsItem(R.id.menu_back)
    protected void actionBack()
    {
        // The finish flag is set before finish() so the task can stop its playback before the
        // activity goes away.
        animatorTask.setFinish(true);
        finish();
    }

    @OptionsItem(R.id.menu_pause)
    protected void actionPause()
    {
        // Swaps the visible item to play; relies on mainMenu already set, unlike onPause which
        // checks for null.
        animatorTask.setPause(true);
        mainMenu.findItem(R.id.menu_pause).setVisible(false);
        mainMenu.findItem(R.id.menu_play).setVisible(true);
    }

    @OptionsItem(R.id.menu_play)
    protected void actionPlay()
    {
        // Mirror of actionPause: clears the flag and shows pause again.
        animatorTask.setPause(false);
        mainMenu.findItem(R.id.menu_play).setVisible(false);
        mainMenu.findItem(R.id.menu_pause).setVisible(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back press, not auto-repeats, sets the finish flag; super still handles
        // the key, which by default closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            animatorTask.setFinish(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void lockOrientation()
    {
        // Requests the fixed orientation that matches the current rotation and the current screen
        // shape.
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int height;
        int width;
        // Below API level 13, getSize is unavailable, so the deprecated getWidth and getHeight are
        // used there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            height = display.getHeight();
            width = display.getWidth();
        }
        else
        {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
            width = size.x;
        }

        // Width and height tell which way the device's natural orientation runs; for example 800 x
        // 480 at ROTATION_90 requests landscape, while 480 x 800 at ROTATION_90 requests reverse
        // portrait.
        switch (rotation)
        {
            case Surface.ROTATION_90:
                if (width > height)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            case Surface.ROTATION_180:
                if (height > width)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_270:
                if (width > height)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            // Covers ROTATION_0 and any other value: portrait when taller than wide, otherwise
            // landscape.
            default:
                if (height > width)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
        }
    }

    @Override
    protected void onPause()
    {
        // Leaving the activity pauses the workout and shows the play item, so the user resumes it
        // by pressing play. The null checks cover a menu not yet prepared and menu items that
        // findItem does not find.
        animatorTask.setPause(true);
        MenuItem item = mainMenu == null ? null : mainMenu.findItem(R.id.menu_pause);
        if (item != null)
        {
            item.setVisible(false);
        }
        item = mainMenu == null ? null : mainMenu.findItem(R.id.menu_play);
        if (item != null)
        {
            item.setVisible(true);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Frees the loaded sounds once the workout screen is gone.
        soundPool.release();
        super.onDestroy();
    }

    /**
     * Gets sound duration of a raw resource.
     *
     * @param id of raw resource
     * @return duration in ms of sound
     */
    private int getSoundDuration(int id)
    {
        // A MediaPlayer is created only to read the clip length in milliseconds and is released
        // right away; if create returns null, as it does when the clip cannot be opened,
        // getDuration throws a NullPointerException.
        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), id);
        int duration = mp.getDuration();
        mp.release();
        return duration;
    }

    private int getMax(int a, int b)
    {
        // Returns the larger value, used as a minimum frame length: getMax(800, 650) is 800 and
        // getMax(800, 1200) is 1200.
        return (a <= b) ? b : a;
    }
}
