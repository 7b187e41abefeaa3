/*
 * Appends the time left in the animation's duration, as minutes and zero-padded seconds, to its
 * description.
 */
package com.milarel.cardiotrainer.animation;

public class RemainingTimeDescriptionStrategy extends AnimationDescriptionStrategy{

	public RemainingTimeDescriptionStrategy() {
		super();
	}

	@Override
	public String getDescription(long animationStartTime, int animationCycle,
			Animation animation) {
		// With a duration of 90000 and 5500 ms elapsed, 84500 ms gives 84 s, shown as "1:24"; once
		// past the end, the result is clamped to "0:00".
		long duration = animation.getDuration() - (System.currentTimeMillis() - animationStartTime);
		duration = duration / 1000;
		if(duration<0){
			duration = 0;
		}
		long mins = duration/60;
		long secs = duration-(mins*60);
		return animation.getDescription()+" "+mins+":"+(secs<10 ? "0"+secs : secs);
	}
}
