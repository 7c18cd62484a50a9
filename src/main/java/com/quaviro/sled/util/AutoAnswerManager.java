/*
 * Caches a key-to-params map for each talkWithId and drops each entry five minutes after its
 * latest add. A background thread with its own Looper owns the Handler that schedules removals.
 * LOCK guards the map and the handler, and LOOPER_LOCK orders thread start against stopCore, so
 * stopping either prevents the loop or quits it.
 */
package com.quaviro.sled.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoAnswerManager {
	protected static AutoAnswerManager instance;
	protected Handler handler;
	protected boolean isStop = false;
	
	protected final Object LOOPER_LOCK = new Object();
	protected final Object LOCK = new Object();
	//自动应答的缓存，每条数据保留5分钟
	protected Map<String, HashMap<String, String>> prevQ = new HashMap<String, HashMap<String, String>>();
	protected static final long PREV_KEEP_TIME = 5 * 60 * 1000;
	
	protected AutoAnswerManager(){
		new Thread(){
			public void run() {
				synchronized (LOOPER_LOCK){
					if(isStop){//已退出
						return;
					}
					Looper.prepare();
					synchronized (LOCK) {
						handler = new Handler();
						for(String key : prevQ.keySet()){//handler创建前已保存的数据也安排延时删除
							removeDelay(key);
						}
					}
				}
				Looper.loop();
				
				synchronized (LOCK) {
					for(String key : prevQ.keySet()){
						removeDelay(key);
					}	
				}
				
			};
		}.start();
	}
	
	public static AutoAnswerManager getInstance(){
		if(instance == null){
			instance = new AutoAnswerManager();
		}
		return instance;
	}
	
	public void add(String talkWithId, List<String> actionParamList) throws IOException{
		HashMap<String, String> map = new HashMap<String, String>();
		for (String actionParam : actionParamList) {
			IniReader iniReader = new IniReader(actionParam);
			// IniReader reads one key and its params from the RequestAnswer section of each
			// actionParam; a repeated key keeps the later params.
			String key = iniReader.getValue("RequestAnswer", "key");
			String params = iniReader.getValue("RequestAnswer", "params");
			map.put(key, params);
		}
		synchronized (LOCK) {
			// Replaces any earlier map for this id as a whole rather than merging it.
			prevQ.put(talkWithId, map);//保存
			if(handler != null){//handler已初始化时才安排延时删除
				removeDelay(talkWithId);
			}
		}
	}
	
	public HashMap<String, String> get(String key){
		synchronized (LOCK) {
			HashMap<String, String> qs = prevQ.get(key);
			// A shallow clone lets callers read or change the result outside LOCK without touching
			// the cache.
			return qs == null ? null : (HashMap<String, String>)qs.clone();
		}
	}
	
	protected void removeDelay(final String key){
		// The key string is the message token, so an earlier pending removal for the same id is
		// dropped and the five-minute timer restarts.
		handler.removeCallbacksAndMessages(key);
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				synchronized (LOCK) {
					prevQ.remove(key);//删除
				}
			}
		}, key, SystemClock.uptimeMillis()+PREV_KEEP_TIME);
	}
	
	public void stopCore(){
		synchronized (LOCK) {
			prevQ.clear();
		}
		
		synchronized (LOOPER_LOCK){
			isStop = true;
			if(handler != null){
				handler.getLooper().quit();
			}
		}
		instance = null;
	}
	
	public static void stop(){
		if(instance != null){
			instance.stopCore();
		}
	}
}
