package com.quaviro.sled.view;

import java.util.Queue;

/**
 * Told of a gesture drawn on a LockView: the indexes (0-8, row by row) of the points it passed, in
 * order. Returning true keeps the path on screen until the view is cleared.
 */
public interface PointPathListener {
	boolean onPathSelected(Queue<Integer> value);
}
