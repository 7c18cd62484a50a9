/*
 * Registers DBFlow type converters, model adapters and container adapters on the platform
 * connection that the shared SQLiteDatabaseCompat wraps. createTables is then run from onCreate,
 * onOpen and onUpgrade. All three lifecycle methods do the same thing: they run each registered
 * model adapter's creation query on the writable database. Container adapters are registered for
 * three models but get no creation query of their own here.
 */
package com.quaviro.sled.db;

import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;
import com.quaviro.sled.model.ApplyFriendUserModel_Adapter;
import com.quaviro.sled.model.DAccountModel_Adapter;
import com.quaviro.sled.model.DChatConversationModel_Adapter;
import com.quaviro.sled.model.DGroupModel_Adapter;
import com.quaviro.sled.model.DGroupModel_Container;
import com.quaviro.sled.model.DGroupUserRelationModel_Adapter;
import com.quaviro.sled.model.DMessageModel_Adapter;
import com.quaviro.sled.model.DMessageModel_Container;
import com.quaviro.sled.model.DOrganizationModel_Adapter;
import com.quaviro.sled.model.DOrganizationModel_Container;
import com.quaviro.sled.model.DUserModel_Adapter;
import com.quaviro.sled.model.DUserOrgRelationModel_Adapter;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.converter.JSONArrayConverter;
import com.raizlabs.android.dbflow.converter.JSONObjectConverter;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.AndroidDatabase;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DBFlow's tables in the per-user database that ActiveAndroid opened, on the same connection. The
 * converters are registered before the adapters, which read them in their constructors.
 */
public class MyDatabaseHolder extends DatabaseHolder {

	public MyDatabaseHolder(SQLiteDatabaseCompat db) {
		// AndroidDatabase.from wraps the same SQLiteDatabase object, so DBFlow statements run on
		// the connection and transaction that the other ORM uses.
		super(AndroidDatabase.from(db.getSQLiteDatabase()));
		putTypeConverter(Date.class, new DateConverter());
		putTypeConverter(JSONObject.class, new JSONObjectConverter());
		putTypeConverter(JSONArray.class, new JSONArrayConverter());

		// These nine model adapters are the ones whose creation queries createTables runs. A model
		// left out of this list gets no table.
		putModelAdapter(new DUserModel_Adapter(this));
		putModelAdapter(new DGroupModel_Adapter(this));
		putModelAdapter(new DOrganizationModel_Adapter(this));
		putModelAdapter(new DAccountModel_Adapter(this));
		putModelAdapter(new DMessageModel_Adapter(this));
		putModelAdapter(new DChatConversationModel_Adapter(this));
		putModelAdapter(new DGroupUserRelationModel_Adapter(this));
		putModelAdapter(new DUserOrgRelationModel_Adapter(this));
		putModelAdapter(new ApplyFriendUserModel_Adapter(this));

		// Container adapters let DBFlow read and write these models through generic containers;
		// they add no tables.
		putContainerAdapter(new DGroupModel_Container(this));
		putContainerAdapter(new DOrganizationModel_Container(this));
		putContainerAdapter(new DMessageModel_Container(this));
	}

	public void onCreate() {
		createTables();
	}

	/**
	 * Also runs on every open, so a database file that came from elsewhere (a bundled copy) gets
	 * the tables it lacks.
	 */
	public void onOpen() {
		createTables();
	}

	/**
	 * The version numbers are not used; the same creation queries run here as on create and open.
	 */
	public void onUpgrade(int oldVersion, int newVersion) {
		createTables();
	}

	protected void createTables() {
		for (ModelAdapter adapter : getModelAdapters()) {
			// If one creation query throws, the loop stops and the adapters after it get no table
			// on this call.
			getDatabase().getWritableDatabase().execSQL(adapter.getCreationQuery());
		}
	}
}
