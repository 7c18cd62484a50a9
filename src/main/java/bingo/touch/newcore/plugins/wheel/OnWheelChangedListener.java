package bingo.touch.newcore.plugins.wheel;

/**
 * Told each time a WheelView's current item changes, by the user or by setCurrentItem.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
