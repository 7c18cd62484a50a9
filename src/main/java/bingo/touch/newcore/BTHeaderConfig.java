package bingo.touch.newcore;

import com.quaviro.sled.atcompile.ATCompileUtil;

import org.json.JSONObject;

/**
 * Filled by Gson in BTHeaderView.initWithJsonParams. Keys missing from the JSON keep the defaults
 * below.
 */
public class BTHeaderConfig {
	protected String title;
	/**
	 * A colour as Color.parseColor reads it, e.g. 0xFF336699 gives "#ff336699". initWithConfig
	 * passes this to Color.parseColor.
	 */
	protected String background = "#" + Integer.toHexString(ATCompileUtil.ATColor.COMMON_BG);
	
	protected boolean showActionBar = false;
	protected boolean showClose = true;
	protected boolean showBack = true;
	
	/**
	 * Read by key: icon, text and event, plus type for the right button.
	 */
	protected JSONObject leftButton;
	protected JSONObject rightButton;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public boolean isShowActionBar() {
		return showActionBar;
	}

	public void setShowActionBar(boolean showActionBar) {
		this.showActionBar = showActionBar;
	}

	public boolean isShowClose() {
		return showClose;
	}

	public void setShowClose(boolean showClose) {
		this.showClose = showClose;
	}

	public boolean isShowBack() {
		return showBack;
	}

	public void setShowBack(boolean showBack) {
		this.showBack = showBack;
	}

	public JSONObject getLeftButton() {
		return leftButton;
	}

	public void setLeftButton(JSONObject leftButton) {
		this.leftButton = leftButton;
	}

	public JSONObject getRightButton() {
		return rightButton;
	}

	public void setRightButton(JSONObject rightButton) {
		this.rightButton = rightButton;
	}
}
