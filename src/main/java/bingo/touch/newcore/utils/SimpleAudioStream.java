package bingo.touch.newcore.utils;

/**
 * Plays the audio stream at the extra "mediaUrl" with playback controls; the player and its results
 * are those of SimpleVideoStream (the picture stays black).
 */
public class SimpleAudioStream extends SimpleVideoStream {
}
