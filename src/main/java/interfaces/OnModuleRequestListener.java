package interfaces;

import entity.ModuleRequestType;

import org.json.JSONObject;

/**
 * 公共模块列表请求的回调（主线程）。Each call names the request type and search type of the list
 * that asked, plus the adapter's extra data (e.g. is_all_list), so the screen can tell whether the
 * answer belongs to the list it shows.
 */
public interface OnModuleRequestListener {
	void onRequestStart(ModuleRequestType type, int searchType, JSONObject extraData);

	void onRequestFinish(ModuleRequestType type, int searchType, JSONObject extraData);

	/** 需要提示用户的信息，如"已经是最后一页了" */
	void onRequestTost(ModuleRequestType type, int searchType, String msg, JSONObject extraData);

	void onRequestFail(ModuleRequestType type, int searchType, JSONObject extraData);

	void onRequestSuccess(ModuleRequestType type, int searchType, JSONObject extraData);
}
