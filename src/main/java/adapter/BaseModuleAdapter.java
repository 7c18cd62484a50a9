/*
 * Backs a paged list adapter whose rows come from a common list service as JSON objects.
 * Subclasses implement the first-page, next-page, clear-data and cancel-request hooks. They share
 * the query state held here (entity name, keyword, search type, filter map, page, count) and build
 * request URLs from it with getListUrl and getDeleteEntityUrl. Each response page is merged into
 * the shown list with addList, which replaces rows whose id is already present and appends the
 * rest. A request stamp, read and written under the mTaskExecutor monitor, lets a subclass tell
 * the newest request from stale ones.
 */
package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.AsyncHttpRequestClient;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;

import entity.ModuleRequestType;

import interfaces.OnModuleRequestListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共模块接口返回数据页面基类
 */
public abstract class BaseModuleAdapter <BackgroundParams, ProgressParams, ResultParams> extends BaseAdapter {

	/**
	 * Public and not final, so a change here alters the pageSize sent by every adapter instance.
	 */
	public static int PAGE_SIZE = 10;
	private static final String TAG = "BaseModuleAdapter";
	
	/**
	 * 已经是最后一页了
	 */
	protected static final String IS_LAST_PAGE = "已经是最后一页了";
	
	protected static final String DELETE_ENTITYURL = ATCompileUtil.UAM_URL+"/webCommon/delete";
	protected static final String GET_LIST_URL = ATCompileUtil.UAM_URL+"/webCommon/getList";
	
	protected String mEntityName;
	protected Context mContext;
	/**
	 * Besides running tasks, this executor is the lock object guarding mLastRequestTime.
	 */
	protected ExecutorService mTaskExecutor = Executors.newCachedThreadPool();
	private ExecutorService mAsyncThreadPool = Executors.newCachedThreadPool();
	protected ModuleRequestType mModuleRequestType;
	protected OnModuleRequestListener mOnRequestListener;
	/**
	 * getListUrl sends searchType whenever this is zero or more, so the default 0 is always sent
	 * and only a negative value leaves it out.
	 */
	protected int mSearchType = 0;
	/**
	 * A null or empty keyword leaves the keyWord parameter out of the list URL.
	 */
	protected String mKeyWord = null;
	//请求序列号
	protected long mLastRequestTime = 0;
	protected int mCurPage = 0;
	protected int mCount=0;
	/**
	 * Read by getListUrl only when mModuleRequestType is FILTER; otherwise it is ignored.
	 */
	protected HashMap<String, String> mFilterParams;
	protected JSONObject mExtraData = null;
	
	public BaseModuleAdapter(Context mContext){
		super();
		this.mContext = mContext;
	}
	
	public void clearDataAndRequest(){
		clearRequest();
		clearData();
	}
	/**
	 * 获取第一页的数据
	 */
	public abstract void getFirstPage();
	/**
	 * 获取下一页的数据
	 */
	public abstract void getNextPage();
	/**
	 * 清空列表数据
	 */
	public abstract void clearData();
	/**
	 * 暂停访问网络
	 */
	public abstract void clearRequest();

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public int getSearchType() {
		return mSearchType;
	}

	public void setSearchType(int mSearchType) {
		this.mSearchType = mSearchType;
	}

	public int getSearchCount() {
		return mCount;
	}

	public void setSearchCount(int mSearchCount) {
		this.mCount = mSearchCount;
	}
	
	public String getKeyWord() {
		return mKeyWord;
	}

	public void setKeyWord(String mKeyWord) {
		this.mKeyWord = mKeyWord;
	}

	public HashMap<String, String> getFilterParams() {
		return mFilterParams;
	}

	public void setFilterParams(HashMap<String, String> mFilterParams) {
		this.mFilterParams = mFilterParams;
	}

	public void setModuleRequestType(ModuleRequestType mModuleRequestType) {
		this.mModuleRequestType = mModuleRequestType;
	}
	
	public ModuleRequestType getModuleRequestType() {
		return mModuleRequestType;
	}

	public void setOnRequestListener(OnModuleRequestListener mOnRequestListener) {
		this.mOnRequestListener = mOnRequestListener;
	}
	
	public OnModuleRequestListener getOnRequestListener() {
		return mOnRequestListener;
	}
	
	public String getEntityName() {
		return mEntityName;
	}

	public void setEntityName(String mEntityName) {
		this.mEntityName = mEntityName;
	}
	
	/**
	 * True only for the stamp most recently stored; e.g. after setLastRequestTime(100) then
	 * setLastRequestTime(200), isLastRequestTime(100) is false and isLastRequestTime(200) is true.
	 */
	protected boolean isLastRequestTime(long time){
		boolean isLast = false;
		synchronized (mTaskExecutor) {
			isLast = (time == this.mLastRequestTime);
		}
		return isLast;
	}
	
	protected void setLastRequestTime(long time){
		synchronized (mTaskExecutor) {
			this.mLastRequestTime = time;
		}
	}
	
	/**
	 * 把jsonarray中的数据按照key值添加到位排的list当中去
	 * 如果一条数据不在调用的list当中，那么就会被添加进入已有的list当中
	 * @param sourceList 位排的list，是已经有数据的列表
	 * @param array 新增加的列表数据
	 * @param rootKey 
	 * @param key 接收到的数据可能组装了一层，因此key值需要采取物理结构 比如rootKey= “role” key = "id"，那么sourceList的数据拿出来后取值为  role-->id
	 * @return int
	 * @throws JSONException
	 */
	protected int addList(LinkedList<Object> sourceList, JSONArray array, String rootKey,String key) throws JSONException{
		int addCount = 0;
		// A null or empty array returns 0 without touching sourceList.
		if(array != null && array.length()>0){
			  LinkedList<JSONObject> willAddList = new LinkedList<JSONObject>();
			  for (int i = 0; i < array.length(); i++){
				  // getJSONObject throws JSONException if an element is not a JSON object, before
				  // anything is merged.
				  willAddList.add(array.getJSONObject(i));
			  }
			  addCount = addList(sourceList,willAddList, rootKey,key);
		}
		
		return addCount;
	}
	
	
	/**
	 * 把jsonarray中的数据按照key值添加到位排的list当中去
	 * 如果一条数据不在调用的list当中，那么就会被添加进入已有的list当中
	 * @param sourceList 位排的list，是已经有数据的列表
	 * @param array 新增加的列表数据
	 * @param key
	 * @return int
	 * @throws JSONException
	 */
	protected int addList(LinkedList<Object> sourceList, JSONArray array, String key) throws JSONException{
		// A null rootKey means ids are read from the top level of each object only.
		return addList(sourceList,array, null,key);
	}
	
	
	
	/**
	 * 获取增加的列表jsonarray的数据，把willAddList中的数据按照key值添加到位排的list当中去
	 * 如果一条数据不在调用的list当中，那么就会被添加进入已有的list当中
	 * @param sourceList 位排的list，是已经有数据的列表
	 * @param willAddList 新增加的列表数据
	 * @param rootKey 
	 * @param key
	 * @return int
	 */
	private int addList(LinkedList<Object> sourceList, LinkedList<JSONObject> willAddList, String rootKey, String key){
		// Throws if sourceList is null, since the items could not reach the caller, or the key is
		// empty. A null or empty willAddList adds nothing and returns 0.
		int addCount = 0;
		if((sourceList == null && willAddList == null)||(TextUtils.isEmpty(key))){
			throw new RuntimeException("BaseModuleAdapter->sourceList and willAddList is empty or key is empty");
		}else if(sourceList == null && willAddList != null){
			throw new RuntimeException("BaseModuleAdapter->sourceList is null");
		}else if(sourceList != null && sourceList.isEmpty() && willAddList !=null && !willAddList.isEmpty()){
			// When the shown list is empty, every new item is appended as is, with no id
			// comparison, even if the batch holds repeated ids.
			sourceList.addAll(willAddList);
			addCount = willAddList.size();
		}else if(sourceList != null && !sourceList.isEmpty() && willAddList !=null && !willAddList.isEmpty()){//获取增加的列表jsonarray的数据
			LinkedList<JSONObject> tempAddList = new LinkedList<JSONObject>();
			for (int i = 0; i < willAddList.size(); i++) {
				boolean willAdd = true;
				JSONObject obj = willAddList.get(i);
				// The top-level id is the default; when rootKey is set and names a nested object,
				// the id inside it wins, and if that object is missing the top-level id stays.
				String newId = JsonUtil.getString(obj, key);
				if(!TextUtils.isEmpty(rootKey)){
					JSONObject rootObj = JsonUtil.getJSONObject(obj, rootKey);
					if(rootObj != null)
						newId = JsonUtil.getString(rootObj, key);
				}
				for (int j = 0; j < sourceList.size(); j++) {
					Object obj2 = sourceList.get(j);
					// Entries that are not JSONObject are skipped and can never match a new item.
					if(obj2 instanceof JSONObject){
						JSONObject oldObj = (JSONObject)obj2;
						String oldId =JsonUtil.getString(oldObj, key);
						if(!TextUtils.isEmpty(rootKey)){
							JSONObject rootObj = JsonUtil.getJSONObject(oldObj, rootKey);
							if(rootObj != null)
								oldId = JsonUtil.getString(rootObj, key);
						}
						
						// A missing id on either side never matches, so such a new item ends up
						// appended.
						if(newId == null || oldId == null)
							continue;
						
						if(oldId.compareTo(newId) == 0){
							willAdd = false;
							// A match overwrites the old row in place, keeping its position with
							// fresh data, and the new item is not appended.
							sourceList.set(j, obj);
							break;
						}
					}
				}
				
				if(willAdd){
					addCount++;
					tempAddList.add(obj);
				}
			}
			// New items are compared only against rows already there, never against each other, so
			// one batch with the same id twice appends both. Example: source [{id:1}], batch
			// [{id:1,n:a},{id:2}] gives [{id:1,n:a},{id:2}] and returns 1.
			sourceList.addAll(tempAddList);
			// The result counts appended items only; in-place replacements are not counted.
			addCount = tempAddList.size();
		}
		return addCount;
	}
	
	protected String getDeleteEntityUrl(String id){
		HashMap<String, String> params = new HashMap<String, String>();
		// An empty entity name throws before any URL is built; the id is passed through as given.
		if(TextUtils.isEmpty(mEntityName))
			throw new RuntimeException("mEntityName can not be empty");
		params.put("entityName", mEntityName);
		params.put("id", id);
		String url = AsyncHttpRequestClient.packGetUrl(DELETE_ENTITYURL, params);
		LogPrint.debug(TAG,"getDeleteEntityUrl url:"+url);LogPrint.debug(TAG, "getDeleteEntityUrl params:"+params);
		return url;
	}
	
	/**
	 * 获取列表url地址
	 * @param page 页码
	 * @return String
	 */
	protected String getListUrl(int page){
		HashMap<String, String> params = null;
		// In FILTER mode a copy of the caller's mFilterParams is used, so entityName, keyWord,
		// searchType, pageSize and page of one call never stay in the caller's map for the next.
		if(mModuleRequestType == ModuleRequestType.FILTER && mFilterParams != null)
			params = new HashMap<String, String>(mFilterParams);
		// Reached with null when not in FILTER mode or when no filter map was set.
		if(params == null)
			params = new HashMap<String, String>();
		if(TextUtils.isEmpty(mEntityName))
			throw new RuntimeException("mEntityName can not be empty");
		params.put("entityName", mEntityName);
		if(!TextUtils.isEmpty(mKeyWord))
			params.put("keyWord", mKeyWord);
		if(mSearchType >= 0)
			params.put("searchType", String.valueOf(mSearchType));
		params.put("pageSize", String.valueOf(PAGE_SIZE));
		// The page number is sent as given, so the caller's numbering (mCurPage starts at 0) must
		// match the server's.
		params.put("page", String.valueOf(page));
		return AsyncHttpRequestClient.packGetUrl(GET_LIST_URL, params);
	}
}
