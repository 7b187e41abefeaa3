/*
 * Describes one exercise animation: a title, a description, an ordered list of frames and a rule
 * for when playback stops. By default the frames play once. Setting a duration or a repeat count
 * turns that off, and AnimatorTask then loops the frames until the time runs out or the count is
 * used up. An optional description strategy builds the text shown while it runs.
 */
package com.milarel.cardiotrainer.animation;

import java.util.ArrayList;
import java.util.List;

public class Animation {
	private String title = "";
	private String description = "";
	private boolean endWithFrames = true;
	/**
	 * -1 means no repeat count; if both a duration and a count are set, AnimatorTask goes by the
	 * duration.
	 */
	private int repeats = -1;
	private long duration = -1;
	private List<Frame> frames = new ArrayList<Frame>();
	private AnimationDescriptionStrategy descriptionStrategy = null;
	
	public Animation(){}
	
	public Animation(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public void setDescriptionStrategy(
			AnimationDescriptionStrategy descriptionStrategy) {
		this.descriptionStrategy = descriptionStrategy;
	}
	/**
	 * The argument is seconds and is stored as milliseconds, so 90 becomes 90000.
	 */
	public void setDuration(long duration) {
		this.endWithFrames = false;
		this.duration = duration*1000;
	}
	public int getRepeats() {
		return repeats;
	}
	public void setRepeats(int repeats) {
		this.repeats = repeats;
		this.endWithFrames = false;
	}
	public List<Frame> getFrames() {
		return frames;
	}
	public void addFrame(Frame frame) {
		this.frames.add(frame);
	}
	public long getDuration() {
		return duration;
	}
	public boolean isEndWithFrames() {
		return endWithFrames;
	}
	public String getTitle() {
		return title;
	}
	public String getDescription() {
		return description;
	}
	public AnimationDescriptionStrategy getDescriptionStrategy() {
		return descriptionStrategy;
	}
}
