/*
 * A single no-argument action, run by FacebookLoginHelper once the user's id and name are loaded.
 */
package com.milarel.cardiotrainer.helper;

public interface ICallback {
	public void command();
}
