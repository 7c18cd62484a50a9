package bingo.touch.link;

/**
 * Follows an install or uninstall task: begin, progress in percent (0–100), then the result.
 */
public interface TaskListener {
	public void onTaskBegin();

	public void onTaskProgress(Integer... values);

	public void onTaskFinish(CallbackObject obj);
}
