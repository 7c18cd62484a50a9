package interfaces;

/**
 * 日程列表的"全部"与"今天,跟进,推迟"之间的切换。
 */
public interface OnListTypeSwitchListener {
	/**
	 * @param type 0 切换到全部，1 切换到未完成（今天,跟进,推迟）
	 */
	void onListTypeSwitch(int type);
}
