/*
 * Replaces every "XX" in the description with the current cycle and every "YY" with the configured
 * repeat count. For example, "Set XX of YY" with cycle 2 and count 3 becomes "Set 2 of 3".
 * AnimatorTask counts down its own copy, so this count does not change.
 */
package com.milarel.cardiotrainer.animation;

public class RepeatDescriptionStrategy extends AnimationDescriptionStrategy{

	public RepeatDescriptionStrategy() {
		super();
	}

	@Override
	public String getDescription(long animationStartTime, int animationCycle,
			Animation animation) {
		String strategyDescription = animation.getDescription();
		strategyDescription = strategyDescription.replace("XX", String.valueOf(animationCycle));
		strategyDescription = strategyDescription.replace("YY", String.valueOf(animation.getRepeats()));
		return strategyDescription;
	}

}
