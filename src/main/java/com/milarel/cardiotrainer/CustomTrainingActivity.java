package com.milarel.cardiotrainer;

import android.content.Intent;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.milarel.cardiotrainer.CardioTrainer.R;

/**
 * Shows the parts of a workout, filled from the preset of the chosen type, lets the user change
 * them and starts the workout.
 */
@EActivity(R.layout.activity_custom_training)
@OptionsMenu(R.menu.activity_info)
public class CustomTrainingActivity extends SherlockActivity {

	/**
	 * These are the values of the "workout_type" extra.
	 */
	public static final int WORKOUT_TYPE_30 = 30;
	public static final int WORKOUT_TYPE_45 = 45;

	/**
	 * Warm-up and rest in seconds, then the repeats of exercises 1 to 9, in the order of FIELDS.
	 */
	private static final int[] PRESET_30 = { 300, 60, 45, 45, 45, 36, 40, 45, 45, 30, 90 };
	/**
	 * PRESET_30, PRESET_45, FIELDS and EXTRAS are read by the same index, so they must have the
	 * same length and order. A shorter preset throws ArrayIndexOutOfBoundsException in
	 * initialization.
	 */
	private static final int[] PRESET_45 = { 420, 90, 70, 70, 70, 56, 62, 70, 70, 47, 140 };
	private static final int[] FIELDS = { R.id.custom_warmup, R.id.custom_rest, R.id.custom_ex1,
			R.id.custom_ex2, R.id.custom_ex3, R.id.custom_ex4, R.id.custom_ex5, R.id.custom_ex6,
			R.id.custom_ex7, R.id.custom_ex8, R.id.custom_ex9 };
	private static final String[] EXTRAS = { ExerciseActivity.WARMUP, ExerciseActivity.REST,
			ExerciseActivity.EX_1, ExerciseActivity.EX_2, ExerciseActivity.EX_3, ExerciseActivity.EX_4,
			ExerciseActivity.EX_5, ExerciseActivity.EX_6, ExerciseActivity.EX_7, ExerciseActivity.EX_8,
			ExerciseActivity.EX_9 };

	@Extra("workout_type")
	protected int workoutType;

	@AfterViews
	protected void initialization() {
		// Any other type gets the 30 preset, including a missing extra, which leaves workoutType
		// at 0.
		int[] preset = workoutType == WORKOUT_TYPE_45 ? PRESET_45 : PRESET_30;
		for (int i = 0; i < FIELDS.length; i++) {
			((EditText) findViewById(FIELDS[i])).setText(String.valueOf(preset[i]));
		}
	}

	/**
	 * An empty field is passed as 0, which leaves that part out of the workout.
	 */
	@Click(R.id.custom_start)
	protected void btnClickStart() {
		Intent intent = new Intent(getApplicationContext(), ExerciseActivity_.class);
		for (int i = 0; i < FIELDS.length; i++) {
			String value = ((EditText) findViewById(FIELDS[i])).getText().toString();
			// Text that is not a whole number, or that exceeds the int range (for example
			// 3000000000), makes parseInt throw before the workout starts.
			intent.putExtra(EXTRAS[i], value.length() == 0 ? 0 : Integer.parseInt(value));
		}
		startActivity(intent);
	}

	@OptionsItem(R.id.menu_back)
	protected void actionBack() {
		finish();
	}
}
