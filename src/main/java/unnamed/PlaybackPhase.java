/*
 * Six playback steps; their declared order fixes each constant's ordinal.
 */
package unnamed;

public enum PlaybackPhase {
	START_PLAY,
	BEGINNING_OF_COMPLETE,
	END_OF_COMPLETE,
	FINISH_ACTIVITY,
	BEGINNING_OF_ONERROR,
	END_OF_ONERROR

}
