package bingo.touch.link.dev;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.db.BaseSQLiteOpenHelper;

/**
 * The developer screen's database: the table history holds each launched address once, with the time
 * it was last launched.
 */
public class BTDevSQLiteOpenHelper extends BaseSQLiteOpenHelper {

	protected static BTDevSQLiteOpenHelper instance;

	/**
	 * Created lazily on first call, without locking.
	 */
	public static BTDevSQLiteOpenHelper getInstance() {
		if(instance == null)
			instance = new BTDevSQLiteOpenHelper(BaseApplication.Instance, "l_btdev.db");
		return instance;
	}

	private BTDevSQLiteOpenHelper(Context context, String name) {
		super(context, name);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists history(address text primary key,lastUsedDate integer)");
	}
}
