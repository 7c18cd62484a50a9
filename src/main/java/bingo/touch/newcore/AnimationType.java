/*
 * Directions that select a transition pair in AnimationManager.
 */
package bingo.touch.newcore;

public enum AnimationType {
	none,
	left,
	right,
	up,
	down
}
