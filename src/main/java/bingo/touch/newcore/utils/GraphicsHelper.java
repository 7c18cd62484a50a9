package bingo.touch.newcore.utils;

/**
 * The light-app container's name for the app's image helpers: every member is that of
 * com.quaviro.sled.util.GraphicsHelper.
 */
public class GraphicsHelper extends com.quaviro.sled.util.GraphicsHelper {
}
