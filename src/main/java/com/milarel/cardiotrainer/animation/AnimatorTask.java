/*
 * Plays a sequence of animations on a background thread, showing each frame's image and text on
 * the UI thread and playing its sound. doInBackground times the frames by busy-waiting. It stores
 * the title and description text in fields that onProgressUpdate reads when it sets the text views
 * and decodes the frame image. setPause and setFinish, called from outside, flip volatile flags
 * that the loop polls. While paused, frame time stops counting and the animation start moves
 * forward, so the pause is not counted against the duration or the time-based description.
 */
package com.milarel.cardiotrainer.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import com.milarel.cardiotrainer.helper.BitmapHelper;

import java.util.HashMap;
import java.util.List;

public class AnimatorTask extends AsyncTask<Animation, Integer, Void>{
	
	private ImageView image;
	private Context context;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	private TextView exerciseTitleText;
	private TextView exerciseDescriptionText;
	private volatile boolean finish = false;
	private volatile boolean pause = false;
	
	private String descriptionString;
	private String titleString;
	
	public AnimatorTask(ImageView image, Context context, SoundPool soundPool, HashMap<Integer, Integer> soundPoolMap, TextView exerciseTitleText, TextView exerciseDescriptionText) {
		this.image = image;
		this.context = context;
		this.soundPool = soundPool;
		this.soundPoolMap = soundPoolMap;
		this.exerciseTitleText = exerciseTitleText;
		this.exerciseDescriptionText = exerciseDescriptionText;
	}

	@Override
	protected Void doInBackground(Animation... animationItems) {
		for(Animation animation : animationItems){
			System.gc();
			titleString = animation.getTitle();
			List<Frame> frames = animation.getFrames();
			boolean doFrames = true;
			if(finish){
				break;
			}
			long animationStart = System.currentTimeMillis();
			int repeats = animation.getRepeats();
			int animCycle = 1;
			// A repeat count of -1 loops until the animation ends another way: after one pass, or
			// once its duration has passed.
			while(doFrames && (repeats>0 || repeats==-1)){

				for(Frame frame : frames){
					
					if(finish){
						return null;
					}
					
					// A sound id of -1 means no sound; any other id is a key into soundPoolMap
					// that gives the loaded pool id.
					if(frame.getSoundId() != -1){
		        		soundPool.play(soundPoolMap.get(frame.getSoundId()), 1, 1, 2, 0, 1f);
		        	}
					
					if(animation.getDescriptionStrategy() != null){
						descriptionString = animation.getDescriptionStrategy().getDescription(animationStart, animCycle, animation);
					} else {
						descriptionString ="";
					}
					// Only the image id goes through publishProgress; the title and description
					// reach the UI thread through the fields set above.
					this.publishProgress(frame.getImageRes());
					
					long duration = 0;
					long prevTime = System.currentTimeMillis();
					long currentTime = prevTime;
					
					// Adds elapsed wall time to the frame's time only while not paused, and while
					// paused shifts animationStart by the same amount. For example, a 1000 ms
					// frame with 300 ms of pause stays on screen for about 1300 ms.
					while(duration <= frame.getDuration()){
						if(finish){
							return null;
						}
						if(!pause){
							duration = duration + (currentTime-prevTime);
						} else {
							animationStart = animationStart + (currentTime-prevTime);
						}
						prevTime = currentTime;
						currentTime = System.currentTimeMillis();
					}
				}
				
				// The duration is checked only after a full pass of frames, so the last pass can
				// run past it. A count of 3 gives cycles 1, 2 and 3.
				if(animation.isEndWithFrames()){
					doFrames = false;
				} else {
					if(animation.getDuration() != -1){
						if(System.currentTimeMillis()-animationStart>=animation.getDuration()){
							doFrames = false;
						}
					} else {
						repeats--;
					}
				}
				animCycle++;
			}
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		exerciseDescriptionText.setText(descriptionString);
		exerciseTitleText.setText(titleString);
    	int imageId = progress[0];
		// Decodes a reduced-size bitmap for a 600 by 600 target instead of the full-size resource.
		Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromResource(context.getResources(), imageId, 600, 600);
        image.setImageBitmap(bitmap);
    }

	public void setPause(boolean pause) {
		this.pause = pause;
		if(pause){
			// Spins for 200 ms on the calling thread before pausing the sound pool.
			long startTime = System.currentTimeMillis();
			while(System.currentTimeMillis() < startTime + 200){
				
			}
			this.soundPool.autoPause();
		} else {
			this.soundPool.autoResume();
		}
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}
}
