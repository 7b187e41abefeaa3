/*
 * Holds one animation step: the drawable resource to show, how long to show it in milliseconds,
 * and a sound key where -1 means no sound.
 */
package com.milarel.cardiotrainer.animation;

public class Frame {
	private int imageRes;
	private long duration;
	public int soundId = -1;
	
	public Frame(int imageResource, long duration, int soundId) {
		this.imageRes = imageResource;
		this.duration = duration;
		this.soundId = soundId;
	}
	
	public int getImageRes() {
		return imageRes;
	}
	public void setImageRes(int imageRes) {
		this.imageRes = imageRes;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public int getSoundId() {
		return soundId;
	}
	public void setSoundId(int soundId) {
		this.soundId = soundId;
	}
}
