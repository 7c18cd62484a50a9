/*
 * A developer screen that takes a page address, typed or scanned from a QR code, and checks it
 * against Patterns.WEB_URL. A valid address is saved in the "history" SQLite table with its
 * last-used time and launched through BTExecuteTask in debug mode. The history list loads lazily.
 * loadHistory resets the list to a single LoaderView row, and rendering that row calls loadMore,
 * which reads a page on a background thread and puts the rows ahead of the loader. The mode field
 * moves the option slider, the mask and the soft keyboard together between normal and edit states.
 * The database is opened in onCreate and closed in onDestroy.
 */
package bingo.touch.link.dev;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bingo.touch.link.BTExecuteTask;
import bingo.touch.link.TaskObject;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.db.BaseSQLiteOpenHelper;
import com.quaviro.sled.db.SqlitePager;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.LoaderView.Status;
import com.quaviro.sled.view.MaskView;
import com.quaviro.sled.view.SlideView;
import com.quaviro.sled.view.ViewUtil;
import com.google.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BTDevelopActivity extends CMBaseActivity {
	
	/**
	 * In EDIT_MODE the address field has focus, the mask is shown and the option slider is on item
	 * 1. NORMAL_MODE reverses all three.
	 */
	protected static final int NORMAL_MODE = 0;
	protected static final int EDIT_MODE = 1;
	
	protected View backView;
	
	protected EditText addressView;
	protected SlideView optionView;
	protected View scanView;
	protected View startView;
	
	protected ListView listView;
	protected View emptyView;
	
	protected RelativeLayout maskLayout;
	protected MaskView maskView;
	
	protected BaseAdapter adapter;
	
	protected int mode = NORMAL_MODE;
	
	
	protected SQLiteDatabase db;
	protected LoaderView loaderView;
	
	/**
	 * Holds address Strings, plus the one shared LoaderView instance as the last element while
	 * more pages may exist. The adapter tells the two kinds apart by reference.
	 */
	protected List<Object> dataList;
	/**
	 * Replaced on every loadHistory. loadMore compares its captured pager against this field to
	 * discard results from an older query.
	 */
	protected SqlitePager sqlitePager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The database must be open before loadHistory, go or the delete handler run, since all of
		// them query it through this field.
		db = BTDevSQLiteOpenHelper.getInstance().getWritableDatabase();
		
		setContentView(R.layout.btdevelop_activity);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(db != null) {
			db.close();
		}
	}
	
	@Override
	public void onBackPressed() {
		// In edit mode, Back only leaves edit mode instead of finishing the activity.
		if(mode == EDIT_MODE) {
			cancelEdit();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		backView = findViewById(R.id.back_view);
		addressView = (EditText) findViewById(R.id.address_view);
		optionView = (SlideView) findViewById(R.id.option_view);
		scanView = findViewById(R.id.scan_view);
		startView = findViewById(R.id.start_view);
		listView = (ListView) findViewById(R.id.list_view);
		emptyView = findViewById(R.id.empty_view);
		maskLayout = (RelativeLayout) findViewById(R.id.mask_layout);
		maskView = new MaskView(this, maskLayout);
		optionView.setCanDrag(false);
		ViewUtil.initListViewStyle(listView);
		maskView.setCanCancel(true);
		
		listView.setAdapter(adapter = new BaseAdapter() {

			@Override
			public int getViewTypeCount() {
				return 2;
			}
			
			@Override
			public int getItemViewType(int position) {
				Object data = dataList.get(position);
				
				// Identity comparison: only the shared LoaderView instance is type 0, and every
				// other entry is treated as an address string.
				if(data == getLoaderView()) {
					return 0;
				} else {
					return 1;
				}
			}
			
			@Override
			public int getCount() {
				return dataList == null ? 0 : dataList.size();
			}

			@Override
			public Object getItem(int position) {
				return dataList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@SuppressWarnings("deprecation")
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				switch(getItemViewType(position)) {
				case 0: {//loader
					// Rendering the loader row is what triggers the next page fetch. loadMore
					// ignores the call unless the status is NORMAL, so repeated getView calls do
					// not start parallel loads.
					loadMore();
					// Any recycled convertView is discarded here, because the same LoaderView
					// instance is always returned for this row.
					convertView = getLoaderView();
					break;
				}
				case 1: {//data
					final String address = (String) dataList.get(position);
					if(convertView == null) {
						convertView = getLayoutInflater().inflate(R.layout.btdevelop_history_list_item, null);
					}
					
					TextView addressView = (TextView) convertView.findViewById(R.id.address_view);
					View delView = convertView.findViewById(R.id.del_view);
					
					addressView.setText(address);
					
					// Listeners are rebound on every call because a recycled row may now show a
					// different address.
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							BTDevelopActivity.this.addressView.setText(address);
							go();
						}
					});
					
					delView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Deletes every row with this address, then reloads the list from the
							// first page.
							db.delete("history", "address=?", new String[]{ address });
							loadHistory();
						}
					});
					break;
				}
				}
				
				return convertView;
			}
			
		});
		
		loadHistory();
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		addressView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startEdit();
			}
		});
		
		// Both focus changes go through startEdit and cancelEdit. These do nothing when already in
		// the target mode, so a click arriving together with a focus change does not run the
		// switch twice.
		addressView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					startEdit();
				} else {
					cancelEdit();
				}
			}
		});
		
		maskView.setOnMaskListener(new MaskView.MaskListener() {
			
			@Override
			public void onShow() {
				
			}
			
			@Override
			public void onHide() {
				// The mask was made cancelable in initViews, so hiding it also leaves edit mode.
				cancelEdit();
			}
		});
		
		startView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				go();
			}
		});
		
		scanView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CaptureActivity.class);
				intent.setAction("com.google.zxing.client.android.SCAN");
				
				// The scan window is a square of 200dp, converted to pixels for the extras.
				int size = UnitConverter.dip2px(getActivity(), 200);
				intent.putExtra("SCAN_HEIGHT", size);
				intent.putExtra("SCAN_WIDTH", size);
				startActivityForResult(intent, new BaseActivity.ActivityResultAction() {
					
					@Override
					public void run(Integer requestCode, Integer resultCode,
							Intent data) {
						// Only RESULT_OK is handled, so a cancelled scan does nothing. A scanned
						// address is put in the field and opened for editing rather than launched
						// at once.
						if(resultCode == Activity.RESULT_OK) {
							String address = data.getExtras().getString("result");
							
							if(TextUtils.isEmpty(address)) {
								Toast.makeText(getActivity(), "抱歉,什么都没扫描到!", Toast.LENGTH_LONG).show();
							} else {
								addressView.setText(address);
								startEdit();
							}
						}
					}
				});
			}
		});
	}
	
	protected void go() {
		String address = addressView.getText().toString();
		Pattern p = Patterns.WEB_URL;
		Matcher m = p.matcher(address);
		
		// matches() requires the whole text to be a URL. The text is not trimmed, so surrounding
		// spaces make it fail.
		if(!m.matches()) {
			Toast.makeText(getActivity(), "无效的地址！", Toast.LENGTH_LONG).show();
		} else {
			// This is an upsert. An existing address only gets its lastUsedDate refreshed, which
			// moves it to the top of the history ordered by that column.
			boolean isExists = BaseSQLiteOpenHelper.count(db, "history", "address=?", new String[]{ address }) > 0;
			ContentValues cv = new ContentValues();
			cv.put("lastUsedDate", System.currentTimeMillis());
			if(isExists) {//存在update
				db.update("history", cv, "address=?", new String[]{ address });
			} else {//不存在insert
				cv.put("address", address);
				db.insert("history", null, cv);
			}
			
			TaskObject taskObject = new TaskObject();
			taskObject.setAppId("bingotouch");
			taskObject.setStartPage(address);
			taskObject.setOauthCookieObject(HttpRequest.getCookieStore());
			taskObject.setDebug(true);
			new BTExecuteTask(getActivity(), taskObject, true).execute();
			
			// Reloading from the first page makes the new or refreshed address appear first.
			loadHistory();
		}
	}
	
	protected void startEdit() {
		if(mode != EDIT_MODE) {
			mode = EDIT_MODE;
			
			optionView.setCurrentItem(1);
			maskView.show();
			addressView.requestFocus();
			InputMethodManager.showSoftInput(addressView);
			
			CharSequence text = addressView.getText();
	        // Puts the cursor at the end of the existing text, which only works when the text is
	        // Spannable.
	        if (text instanceof Spannable) {
	            Spannable spanText = (Spannable)text;
	            Selection.setSelection(spanText, text.length());
	        }
		}
	}
	
	protected void cancelEdit() {
		if(mode == EDIT_MODE) {
			mode = NORMAL_MODE;
			optionView.setCurrentItem(0);
			maskView.hide();
			addressView.clearFocus();
			
			InputMethodManager.hideSoftInputFromWindow();
		}
	}
	
	protected LoaderView getLoaderView() {
		if(loaderView == null) {
			loaderView = new LoaderView(this);
		}
		return loaderView;
	}
	
	protected void loadHistory() {
		// Restores visibility in case an earlier load switched to the empty view.
		emptyView.setVisibility(View.INVISIBLE);
		listView.setVisibility(View.VISIBLE);
		
		getLoaderView().setStatus(Status.NORMAL);
		
		dataList = new ArrayList<Object>();
		
		// Sorted most recent first. Assigning a new pager makes any in-flight loadMore result
		// stale.
		sqlitePager = new SqlitePager(db, "select * from history order by lastUsedDate desc");
		
		dataList.add(getLoaderView());
		
		adapter.notifyDataSetChanged();
	}
	
	protected void loadMore() {
		// Uses the field directly. loadMore is reached only from getView on the loader row, which
		// exists only after getLoaderView has created it.
		if(loaderView.getStatus() == Status.NORMAL) {
			getLoaderView().setStatus(Status.LOADING);
			// Captured so the UI-thread callback can tell whether loadHistory has replaced the
			// pager in the meantime.
			final SqlitePager originalPager = sqlitePager;
			new Thread() {
				public void run() {
					// The query runs off the UI thread. Only the "address" column of each row is
					// kept.
					List<HashMap<String, Object>> dbData = originalPager.load();
					final List<String> data = new ArrayList<String>();
					for(HashMap<String, Object> map : dbData) {
						String address = (String) map.get("address");
						
						data.add(address);
					}
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Results from a pager that has since been replaced are dropped
							// without touching the list.
							if(originalPager == sqlitePager) {
								Status newStatus = Status.NORMAL;
								// A size of 1 means only the loader is present, so an empty first
								// page shows the empty view. A page with fewer rows than
								// getPageSize() is taken as the last one, for example 3 rows when
								// the page size is 10 gives COMPLETE.
								if(dataList.size() == 1 && data.size() == 0) {
									newStatus = Status.EMPTY;
									emptyView.setVisibility(View.VISIBLE);
									listView.setVisibility(View.INVISIBLE);
								} else if(data.size() < sqlitePager.getPageSize()) {
									newStatus = Status.COMPLETE;
								}
								getLoaderView().setStatus(newStatus);
								
								// The loader is removed only when the first page is already the
								// last. After later pages it stays at the end with COMPLETE
								// status.
								if(dataList.size() == 1 && getLoaderView().getStatus() == Status.COMPLETE) {
									dataList.remove(getLoaderView());
								}
								
								// Rows are inserted before the loader so that it stays the last
								// element.
								if(dataList.contains(getLoaderView())) {
									dataList.addAll(dataList.size() - 1, data);
								} else {
									dataList.addAll(data);
								}
								
								adapter.notifyDataSetChanged();
							}
						}
					});
				}
			}.start();
		}
	}
}
