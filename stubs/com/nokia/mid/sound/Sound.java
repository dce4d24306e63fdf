// Stand-in for the Nokia UI API's Sound, which no registry serves: the state that stopSound reads
// and the stop that it calls. Nothing in the game creates or plays one.
package com.nokia.mid.sound;

public class Sound {
	public static final int SOUND_STOPPED = 1;
	public static final int SOUND_UNINITIALIZED = 3;

	private int state = SOUND_UNINITIALIZED;

	public int getState() {
		return state;
	}

	/**
	 * Only records the stopped state; nothing here plays.
	 */
	public void stop() {
		state = SOUND_STOPPED;
	}
}
