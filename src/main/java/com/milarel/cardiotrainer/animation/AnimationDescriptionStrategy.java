/*
 * Builds an animation's display text from its start time in milliseconds, the current cycle
 * (counted from 1) and the animation.
 */
package com.milarel.cardiotrainer.animation;

public abstract class AnimationDescriptionStrategy {
	public abstract String getDescription(long animationStartTime, int animationCycle, Animation animation);
}
