package entity;

/**
 * 公共模块列表的请求类型：正常列表、关键字搜索、筛选。
 * The module adapters send it back with every request callback, so a screen can drop the answers
 * of a list it no longer shows.
 */
public enum ModuleRequestType {
	/** 正常 */
	COMMON,
	/** 搜索 */
	KEY_WORD,
	/** 筛选 */
	FILTER
}
