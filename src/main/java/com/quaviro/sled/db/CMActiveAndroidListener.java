/*
 * Supplies the database lifecycle callbacks for the ActiveAndroid layer through one shared
 * INSTANCE. When the helper is constructed, it seeds the database file from a bundled raw
 * resource, and onUpgrade migrates an older schema forward. The migration is a chain of
 * independent blocks keyed only on oldVersion, each run when the stored version is below its
 * threshold, so one call replays every later step in ascending order. Most column steps first read
 * the table's column list and alter it only when the column is absent, and indexes use if not
 * exists, so a step can run again without failing.
 */
package com.quaviro.sled.db;

import android.content.res.Resources;
import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.DatabaseHelper;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;

public class CMActiveAndroidListener implements ActiveAndroid.OnActiveAndroidListener{

	/**
	 * The class holds no other fields, so this single instance can be handed to ActiveAndroid
	 * wherever a listener is needed.
	 */
	public static final CMActiveAndroidListener INSTANCE = new CMActiveAndroidListener();
	
	@Override
	public void onDbHelperConstruction(String databaseFilePath)
	{
		// Looks up a raw resource named _db in the package given by AppGlobal.packageName.
		// getIdentifier returns 0 when no such resource exists, and in that case nothing is copied
		// to databaseFilePath.
		Resources res = CMBaseApplication.Instance.getResources();
		int resId = res.getIdentifier("_db", "raw", AppGlobal.packageName);
		if (resId != 0)
		{
			// The freshly opened raw stream is handed straight to copyAttachedDatabase, which
			// writes the bundled database to the path supplied by the caller.
			DatabaseHelper.copyAttachedDatabase(CMBaseApplication.Instance, res.openRawResource(resId), databaseFilePath);
		}
	}
	
	
	/**
	 * This and the next two callbacks do nothing, so creating or opening the database adds no work
	 * from this listener.
	 */
	@Override
	public void onDatabaseCompatCreated(SQLiteDatabaseCompat db)
	{
	}
	
	@Override
	public void onCreate(SQLiteDatabaseCompat db)
	{
		
	}
	
	@Override
	public void onOpen(SQLiteDatabaseCompat db)
	{
		
	}
	
	/**
	 * Blocks are ordered by threshold and each tests oldVersion alone. For example, upgrading from
	 * 27 skips every block up to the <25 one and runs the first <28 block through <53, while
	 * upgrading from 52 runs only the DiskPreview cleanup. Each probed or altered table must
	 * already exist, since querying or altering a missing table throws and stops the remaining
	 * steps.
	 */
	@Override
	public void onUpgrade(SQLiteDatabaseCompat db, int oldVersion, int newVersion)
	{
		if (oldVersion < 2) 
		{
			//添加column isSeen
			Cursor cr = db.query("EmailInbox", null, "1=0", null, null, null, null);
			// The where clause 1=0 matches no rows, so the cursor serves only for its column
			// names. getColumnIndex gives -1 when isSeen is absent, and only then is the column
			// added, which keeps a rerun from hitting a duplicate column error.
			if (cr.getColumnIndex("isSeen") == -1)
			{
				String sql = "alter table EmailInbox add column isSeen bit";
				db.execSQL(sql);
			}
			// Closed before the variable is reassigned to the next probe, so each cursor is
			// released once its check is done.
			cr.close();
			
			//添加column isDelete
			cr = db.query("EmailInbox", null, "1=0", null, null, null, null);
			if (cr.getColumnIndex("isDelete") == -1)
			{
				String sql = "alter table EmailInbox add column isDelete bit";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		//T_Organization插入telephone字段
		if (oldVersion < 3) 
		{
			Cursor cr = db.query("Organization", null, "1=0", null, null, null, null);
			if (cr.getColumnIndex("telephone") == -1)
			{
				String sql = "alter table Organization add column telephone text";
				db.execSQL(sql);
			}
			cr.close();
		}

		if (oldVersion < 4) 
		{
			//增加自身标识字段
			Cursor cr = db.query("BlogAccount", null, "1=0", null, null, null, null);
			if (cr.getColumnIndex("isSelf") == -1)
			{
				String sql = "alter table BlogAccount add column isSelf int";
				db.execSQL(sql);
			}
			cr.close();
			
			// The table probed here is message, a different table from new_message, which is
			// created in the <11 step.
			cr = db.query("message", null, "1=0", null, null, null, null);
			if (cr.getColumnIndex("more") == -1)
			{
				String sql = "alter table message add column more text";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		if (oldVersion < 5) {
			// if not exists makes this a no-op when a Draft table is already present; an existing
			// table's columns are then neither checked nor changed.
			String sql = "create table if not exists Draft (" +
					"mId integer, draftId varchar(40), draftDate varchar(100), "
					+ "userId varchar(40), draftTitle varchar(200), draftData varchar(500));";
			db.execSQL(sql);
		}
		
		if (oldVersion < 6) {
			//添加字段
			Cursor cr = db.query("message", null, null, null, null, null, null);
			// This query has no where clause, but only its column list is read before close. The
			// same cursor can serve both checks because adding send_time_long does not change
			// whether created_time_long is present.
			if (cr.getColumnIndex("send_time_long") == -1)
			{
				String sql = "alter table message add column send_time_long integer";
				db.execSQL(sql);
			}
			if (cr.getColumnIndex("created_time_long") == -1)
			{
				String sql = "alter table message add column created_time_long integer";
				db.execSQL(sql);
			}
			cr.close();
			
			//添加字段
			cr = db.query("User", null, "1=0", null, null, null, null);
			if (cr.getColumnIndex("isDeleted") == -1)
			{
				String sql = "alter table User add column isDeleted bit";
				db.execSQL(sql);
			}
			cr.close();
			
			//添加字段
			cr = db.query("Groups", null, "1=0", null, null, null, null);
			if (cr.getColumnIndex("isDeleted") == -1)
			{
				String sql = "alter table Groups add column isDeleted bit";
				db.execSQL(sql);
			}
			cr.close();
			
			//添加字段
			cr = db.query("Organization", null, "1=0", null, null, null, null);
			if (cr.getColumnIndex("isDeleted") == -1)
			{
				String sql = "alter table Organization add column isDeleted bit";
				db.execSQL(sql);
			}
			cr.close();
			
			//添加字段
			cr = db.query("Rela_GroupUser", null, "1=0", null, null, null, null);
			if (cr.getColumnIndex("isDeleted") == -1)
			{
				String sql = "alter table Rela_GroupUser add column isDeleted bit";
				db.execSQL(sql);
			}
			cr.close();
			
			//添加字段
			cr = db.query("BlogAccount", null, null, null, null, null, null);
			if (cr.getColumnIndex("isFollow") == -1)
			{
				String sql = "alter table BlogAccount add column isFollow integer";
				db.execSQL(sql);
			}
			cr.close();
			
			//添加字段
			cr = db.query("Blog", null, null, null, null, null, null);
			if (cr.getColumnIndex("accountInstanceId") == -1)
			{
				String sql = "alter table Blog add column accountInstanceId text";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		//插入orgType信息
		if (oldVersion < 9) 
		{
			Cursor cr = db.query("User", null, null, null, null, null, null);
			if (cr.getColumnIndex("orgType") == -1)
			{
				String sql = "alter table User add column orgType integer";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		//消息加入图片
		if (oldVersion < 10) {
			Cursor cr = db.query("message", null, null, null, null, null, null);
			if (cr.getColumnIndex("thumbnail_pic") == -1)
			{
				String sql = "alter table message add column thumbnail_pic text";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		//插入新消息表
		if (oldVersion < 11) {
			// Creates new_message next to the older message table. Later steps (<17, <18, <19, the
			// second <28, <39) add indexes and columns to it, so this step has to stay ahead of
			// them.
			String sqlStr = "create table if not exists new_message (mId integer, "
					+ "msg_id varchar(100), from_id varchar(100), from_name text, "
					+ "from_type integer, to_id varchar(100), to_name text, "
					+ "to_type integer, msg_type integer, send_time integer, "
					+ "content text, created_time integer, talk_with_id varchar(100), "
					+ "talk_with_name text, talk_with_type integer, is_read integer, "
					+ "send_status integer, is_received integer, mark integer, "
					+ "keyword text, file_path text, thumbnail_path text, is_voice_played integer);";
			db.execSQL(sqlStr);
		}
		
		if (oldVersion < 12) {
			Cursor cr = db.query("Organization", null, null, null, null, null, null);
			if (cr.getColumnIndex("enableChat") == -1)
			{
				String sql = "alter table Organization add column enableChat bit";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		// Mixes column additions with index creation; the if not exists clause lets each index
		// statement run again without error.
		if (oldVersion < 17) {
			Cursor cr = db.query("Groups", null, null, null, null, null, null);
			if (cr.getColumnIndex("maxUserCount") == -1)
			{
				String sql = "alter table Groups add column maxUserCount integer";
				db.execSQL(sql);
			}
			cr.close();
			
			//创建索引idx_resource_t1
			String sql = "create index if not exists idx_resource_t1 on Resource(belongType asc)";
			db.execSQL(sql);
			
			sql = "create index if not exists idx_resource_t2 on Resource(belongTo asc)";
			db.execSQL(sql);
			
			// One NewAccount cursor covers both name columns, since adding namePinYin does not
			// affect the check for namePY.
			cr = db.query("NewAccount", null, null, null, null, null, null);
			if (cr.getColumnIndex("namePinYin") == -1)
			{
				sql = "alter table NewAccount add column namePinYin text";
				db.execSQL(sql);
			}
			if (cr.getColumnIndex("namePY") == -1)
			{
				sql = "alter table NewAccount add column namePY text";
				db.execSQL(sql);
			}
			cr.close();
			
			sql = "create index if not exists idx_message_t1 on new_message(msg_id asc)";
			db.execSQL(sql);
			sql = "create index if not exists idx_message_t2 on new_message(talk_with_id asc)";
			db.execSQL(sql);
			sql = "create index if not exists idx_message_t3 on new_message(is_read asc)";
			db.execSQL(sql);
			sql = "create index if not exists idx_message_t4 on new_message(send_time asc)";
			db.execSQL(sql);
			cr = db.query("new_message", null, "1=0", null, null, null, null);
			// receipt_status is not added anywhere in this method, so idx_message_t5 is built only
			// when that column already exists; creating an index on a missing column would throw.
			if (cr.getColumnIndex("receipt_status") != -1)
			{
				sql = "create index if not exists idx_message_t5 on new_message(receipt_status asc)";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		if (oldVersion < 18) {
			// Applies to any database below 18, including one that just ran the <17 block, so the
			// earlier new_message indexes and this one end up together.
			String sql = "create index if not exists idx_message_t6 on new_message(send_status asc)";
			db.execSQL(sql);
		}
		
		if (oldVersion < 19) {  //新增企业和群编码
			Cursor cr = db.query("User", null, null, null, null, null, null);
			if (cr.getColumnIndex("sCode") == -1)
			{
				String sql = "alter table User add column sCode text";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("Groups", null, null, null, null, null, null);
			if (cr.getColumnIndex("sCode") == -1)
			{
				String sql = "alter table Groups add column sCode text";
				db.execSQL(sql);
			}
			cr.close();
			
			// Each of the three new_message checks reopens its own cursor. The outcome matches a
			// shared cursor, because each alter adds a different column from the ones checked
			// after it.
			cr = db.query("new_message", null, null, null, null, null, null);
			if (cr.getColumnIndex("from_company") == -1)
			{
				String sql = "alter table new_message add column from_company text";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("new_message", null, null, null, null, null, null);
			if (cr.getColumnIndex("to_company") == -1)
			{
				String sql = "alter table new_message add column to_company text";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("new_message", null, null, null, null, null, null);
			if (cr.getColumnIndex("talk_with_company") == -1)
			{
				String sql = "alter table new_message add column talk_with_company text";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		if (oldVersion < 20) {  //新增用户和群ID
			// Adds sID to both User and Groups in one step, keeping the two tables in step for any
			// upgrade from below 20.
			Cursor cr = db.query("User", null, null, null, null, null, null);
			if (cr.getColumnIndex("sID") == -1)
			{
				String sql = "alter table User add column sID text";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("Groups", null, null, null, null, null, null);
			if (cr.getColumnIndex("sID") == -1)
			{
				String sql = "alter table Groups add column sID text";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		if (oldVersion < 21) {
			// Company must already exist here; this block only adds isSelf with no default, so
			// existing rows hold NULL in it.
			Cursor cr = db.query("Company", null, null, null, null, null, null);
			if (cr.getColumnIndex("isSelf") == -1)
			{
				String sql = "alter table Company add column isSelf bit";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		if (oldVersion < 23) {
			Cursor cr = db.query("NewAccount", null, null, null, null, null, null);
			if (cr.getColumnIndex("isSystem") == -1)
			{
				String sql = "alter table NewAccount add column isSystem bit";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		if (oldVersion < 24) {
			// These indexes rely on the sCode columns added in the <19 step. An upgrade starting
			// at 19 to 23 skips that step, so the columns must already be present.
			String sql = "create index if not exists idx_user_t6 on User(sCode asc)";
			db.execSQL(sql);
			
			sql = "create index if not exists idx_group_t3 on Groups(sCode asc)";
			db.execSQL(sql);
		}
		
		if (oldVersion < 25) {
			Cursor cr = db.query("Groups", null, null, null, null, null, null);
			if (cr.getColumnIndex("isForceReceive") == -1)
			{
				// SQLite fills existing rows with the column default when a column is added. The
				// update then writes 0 into every existing row explicitly, and both run only when
				// the column was missing.
				String sql = "alter table Groups add column isForceReceive bit default 0";
				db.execSQL(sql);
				sql = "update Groups set isForceReceive=0";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("Groups", null, null, null, null, null, null);
			if (cr.getColumnIndex("bulletinCount") == -1)
			{
				String sql = "alter table Groups add column bulletinCount integer default 0";
				db.execSQL(sql);
				sql = "update Groups set bulletinCount=0";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("Groups", null, null, null, null, null, null);
			if (cr.getColumnIndex("bulletinShowType") == -1)
			{
				String sql = "alter table Groups add column bulletinShowType integer default 0";
				db.execSQL(sql);
				sql = "update Groups set bulletinShowType=0";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("Groups", null, null, null, null, null, null);
			if (cr.getColumnIndex("msgReceiveType") == -1)
			{
				String sql = "alter table Groups add column msgReceiveType integer default 0";
				db.execSQL(sql);
				sql = "update Groups set msgReceiveType=0";
				db.execSQL(sql);
			}
			cr.close();
			
			// TopMessage gets the same add-then-set treatment, so every existing row starts with
			// isDeleted 0.
			cr = db.query("TopMessage", null, null, null, null, null, null);
			if (cr.getColumnIndex("isDeleted") == -1)
			{
				String sql = "alter table TopMessage add column isDeleted integer default 0";
				db.execSQL(sql);
				sql = "update TopMessage set isDeleted=0";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("NewAccount", null, null, null, null, null, null);
			if (cr.getColumnIndex("msgReceiveType") == -1)
			{
				String sql = "alter table NewAccount add column msgReceiveType integer default 0";
				db.execSQL(sql);
				sql = "update NewAccount set msgReceiveType=0";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		if (oldVersion < 28) {
			Cursor cr = db.query("User", null, null, null, null, null, null);
			if (cr.getColumnIndex("secretLevel") == -1)
			{
				// The default of 0 is what every existing User row holds in secretLevel after this
				// alter.
				String sql = "alter table User add column secretLevel integer default 0";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("User", null, null, null, null, null, null);
			if (cr.getColumnIndex("isFriend") == -1)
			{
				String sql = "alter table User add column isFriend bit default 0";
				db.execSQL(sql);
			}
			cr.close();
			
			// The index on status assumes User already has that column; no step in this method
			// adds it.
			String sql = "create index if not exists idx_user_t7 on User(status asc)";
			db.execSQL(sql);
		}
		// Has the same condition as the block above, so for any oldVersion below 28 both blocks
		// run back to back.
		if (oldVersion < 28) {
			Cursor cr = db.query("Organization", null, null, null, null, null, null);
			if (cr.getColumnIndex("email") == -1)
			{
				String sql = "alter table Organization add column email text";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("NewAccount", null, null, null, null, null, null);
			if (cr.getColumnIndex("isForceReceive") == -1)
			{
				String sql = "alter table NewAccount add column isForceReceive bit default 0";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("NewAccount", null, null, null, null, null, null);
			if (cr.getColumnIndex("grade") == -1)
			{
				String sql = "alter table NewAccount add column grade integer default 0";
				db.execSQL(sql);
			}
			cr.close();
			
			String sql = "create index if not exists idx_message_t8 on new_message(msg_type asc)";
			db.execSQL(sql);
		}
		if(oldVersion < 30){
			Cursor cr = db.query("App", null, null, null, null, null, null);
			if (cr.getColumnIndex("isHidden") == -1){
				String sql = "alter table App add column isHidden bit default 0";
				db.execSQL(sql);
			}
			cr.close();
		}
		if(oldVersion < 32){
			Cursor cr = db.query("NewAccount", null, null, null, null, null, null);
			if (cr.getColumnIndex("defaultReceiveScope") == -1){
				// With default 1, existing accounts read defaultReceiveScope as 1 rather than
				// NULL.
				String sql = "alter table NewAccount add column defaultReceiveScope bit default 1";
				db.execSQL(sql);
			}
			cr.close();
		}
		if(oldVersion < 33){
			// Both indexes can be created again without error, so an upgrade that re-enters this
			// step leaves BlogMessageRef unchanged.
			db.execSQL("create index if not exists idx_blog_message_ref_t1 on BlogMessageRef(blogId asc)");
			db.execSQL("create index if not exists idx_blog_message_ref_t2 on BlogMessageRef(msgId asc)");
		}
		if(oldVersion < 34){
			//添加操作参数字段
			Cursor cr = db.query("NewAccount", null, null, null, null, null, null);
			if (cr.getColumnIndex("actionParams") == -1){
				String sql = "alter table NewAccount add column actionParams text";
				db.execSQL(sql);
			}
			cr.close();
		}
		if(oldVersion < 35){
			// Only isVisible is handled here; the other EntityField columns are handled in the
			// next block, which has the same <35 condition and runs straight after this one.
			Cursor cr = db.query("EntityField", null, null, null, null, null, null);
			if (cr.getColumnIndex("isVisible") == -1){
				String sql = "alter table EntityField add column isVisible bit default 0";
				db.execSQL(sql);
			}
			cr.close();
			
			// The UserExtend indexes sit in this block, so every database below 35 gets them.
			db.execSQL("create index if not exists idx_user_extend_t1 on UserExtend(userId asc)");
			db.execSQL("create index if not exists idx_user_extend_t2 on UserExtend(lastUpdatedDate asc)");
		}
		// Has the same <35 condition as the block above. Each of the eight column checks reopens a
		// cursor, so a column added earlier in the block is always visible to later checks.
		if(oldVersion < 35){
			Cursor cr = db.query("EntityField", null, null, null, null, null, null);
			if (cr.getColumnIndex("options") == -1){
				String sql = "alter table EntityField add column options text";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("EntityField", null, null, null, null, null, null);
			if (cr.getColumnIndex("fieldTypeParams") == -1){
				String sql = "alter table EntityField add column fieldTypeParams text";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("EntityField", null, null, null, null, null, null);
			if (cr.getColumnIndex("defaultValue") == -1){
				String sql = "alter table EntityField add column defaultValue text";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("EntityField", null, null, null, null, null, null);
			if (cr.getColumnIndex("fieldType") == -1){
				String sql = "alter table EntityField add column fieldType text";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("EntityField", null, null, null, null, null, null);
			if (cr.getColumnIndex("length") == -1){
				String sql = "alter table EntityField add column length integer default 0";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("EntityField", null, null, null, null, null, null);
			if (cr.getColumnIndex("required") == -1){
				String sql = "alter table EntityField add column required bit default 0";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("EntityField", null, null, null, null, null, null);
			if (cr.getColumnIndex("summary") == -1){
				String sql = "alter table EntityField add column summary text";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("EntityField", null, null, null, null, null, null);
			if (cr.getColumnIndex("displayOrder") == -1){
				String sql = "alter table EntityField add column displayOrder integer default 0";
				db.execSQL(sql);
			}
			cr.close();
			
			// The displayOrder index comes after the check that adds displayOrder, so the column
			// exists when the index is built.
			db.execSQL("create index if not exists idx_entity_field_t1 on EntityField(entityName asc)");
			db.execSQL("create index if not exists idx_entity_field_t2 on EntityField(displayOrder asc)");
		}
		if(oldVersion < 37){
			db.execSQL("create index if not exists idx_system_config_t1 on SystemConfig(code asc)");
			db.execSQL("create index if not exists idx_link_extend_t1 on LinkExtend(ownerType asc)");
			db.execSQL("create index if not exists idx_link_extend_t2 on LinkExtend(localOrder asc)");
		}
		
		if(oldVersion < 38){
			Cursor cr = db.query("User", null, null, null, null, null, null);
			if (cr.getColumnIndex("firstAlphabet") == -1){
				// Existing users get '#' as firstAlphabet, and the index on that column is created
				// only after the column is ensured.
				String sql = "alter table User add column firstAlphabet text default '#'";
				db.execSQL(sql);
			}
			cr.close();
			
			db.execSQL("create index if not exists idx_user_t8 on User(firstAlphabet asc)");
		}
		
		if(oldVersion < 39){
			Cursor cr = db.query("new_message", null, null, null, null, null, null);
			if (cr.getColumnIndex("is_visible") == -1){
				// Default 1 leaves every existing message with is_visible 1. The index right after
				// depends on this column.
				String sql = "alter table new_message add column is_visible bit default 1";
				db.execSQL(sql);
			}
			cr.close();
			db.execSQL("create index if not exists idx_message_t7 on new_message(is_visible asc)");
		}
		
		if(oldVersion < 40){
			// A unique index cannot be created while two rows share a userId, so this step throws
			// if either table holds duplicates. SQLite does allow several NULL userId rows under a
			// unique index.
			db.execSQL("create unique index if not exists idx_user_tt1 on User(userId asc)");
			db.execSQL("create unique index if not exists idx_user_extend_tt1 on UserExtend(userId asc)");
		}
		
		if(oldVersion < 41){
			Cursor cr = db.query("NewAccount", null, null, null, null, null, null);
			if (cr.getColumnIndex("isTerminalShow") == -1){
				String sql = "alter table NewAccount add column isTerminalShow  bit default 1";
				db.execSQL(sql);
			}
			cr.close();
			// The three Blog checks each reopen a cursor, although the one for tag alone would
			// already show whether praisedStr and forwardStr exist.
			cr = db.query("Blog", null, null, null, null, null, null);
			if (cr.getColumnIndex("tag") == -1){
				String sql = "alter table Blog add column tag text";
				db.execSQL(sql);
			}
			cr.close();
			cr = db.query("Blog", null, null, null, null, null, null);
			if (cr.getColumnIndex("praisedStr") == -1){
				String sql = "alter table Blog add column praisedStr text";
				db.execSQL(sql);
			}
			cr.close();
			cr = db.query("Blog", null, null, null, null, null, null);
			if (cr.getColumnIndex("forwardStr") == -1){
				String sql = "alter table Blog add column forwardStr text";
				db.execSQL(sql);
			}
			cr.close();
			// SQLite table names are case-insensitive, so user and userextend here are User and
			// UserExtend. Rows with a NULL userId are removed only in this step, after the <40
			// unique indexes were built.
			db.execSQL("delete from user where userid is null");
			db.execSQL("delete from userextend where userid is null");
		}
		
		if(oldVersion < 42){
			Cursor cr = db.query("BlogResource", null, null, null, null, null, null);
			// One cursor serves all three BlogResource checks, since each alter adds a column that
			// none of the others tests.
			if (cr.getColumnIndex("resourceSize") == -1){
				String sql = "alter table BlogResource add column resourceSize  text ";
				db.execSQL(sql);
			}
			if (cr.getColumnIndex("resourceDescription") == -1){
				String sql = "alter table BlogResource add column resourceDescription  text ";
				db.execSQL(sql);
			}
			if (cr.getColumnIndex("extraInfo") == -1){
				String sql = "alter table BlogResource add column extraInfo  text ";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		if(oldVersion < 43){
			Cursor cr = db.query("Groups", null, null, null, null, null, null);
			if (cr.getColumnIndex("isThirdGroup") == -1){
				String sql = "alter table Groups add column isThirdGroup bit default 0";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		//网盘
		if(oldVersion<45){
			// The four disk tables each get restoreAble with default 0 and are probed separately,
			// because a column list belongs to one table only.
			Cursor cr = db.query("Disk", null, null, null, null, null, null);
			if (cr.getColumnIndex("restoreAble") == -1){
				String sql = "alter table Disk add column restoreAble bit default 0";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("DownloadDisk", null, null, null, null, null, null);
			if (cr.getColumnIndex("restoreAble") == -1){
				String sql = "alter table DownloadDisk add column restoreAble bit default 0";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("UploadDisk", null, null, null, null, null, null);
			if (cr.getColumnIndex("restoreAble") == -1){
				String sql = "alter table UploadDisk add column restoreAble bit default 0";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("DownloadDiskTask", null, null, null, null, null, null);
			if (cr.getColumnIndex("restoreAble") == -1){
				String sql = "alter table DownloadDiskTask add column restoreAble bit default 0";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		if(oldVersion < 46){
			// SignIn has to exist for any upgrade from below 46, or the probe query throws.
			Cursor cr = db.query("SignIn", null, null, null, null, null, null);
			if (cr.getColumnIndex("checkinReceiversName") == -1){
				String sql = "alter table SignIn add column checkinReceiversName text";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		if(oldVersion < 50){
			Cursor cr = db.query("Service", null, null, null, null, null, null);
			if (cr.getColumnIndex("isAvailable") == -1){
				// isAvailable is added without a default, so existing rows would hold NULL. The
				// update sets every existing Service row to 1, and only when the column was just
				// added.
				String sql = "alter table Service add column isAvailable bit";
				db.execSQL(sql);
				
				sql = "update Service set isAvailable=1";
				db.execSQL(sql);
			}
			cr.close();
		}
		if(oldVersion < 51){
			Cursor cr = db.query("Groups", null, null, null, null, null, null);
			if (cr.getColumnIndex("actionParams") == -1){
				String sql = "alter table Groups add column actionParams text";
				db.execSQL(sql);
			}
			cr.close();
		}
		if(oldVersion < 52) {
			// This block touches four tables (Enterprise, Blog, BlogAccount, BlogResource), each
			// probed before its own alters.
			Cursor cr = db.query("Enterprise", null, null, null, null, null, null);
			if (cr.getColumnIndex("diskServiceUrl") == -1){
				String sql = "alter table Enterprise add column diskServiceUrl text";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("Blog", null, null, null, null, null, null);
			if (cr.getColumnIndex("isEssential") == -1){
				String sql = "alter table Blog add column isEssential integer";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("BlogAccount", null, null, null, null, null, null);
			if (cr.getColumnIndex("isBlogManager") == -1){
				String sql = "alter table BlogAccount add column isBlogManager integer";
				db.execSQL(sql);
			}
			cr.close();
			
			cr = db.query("BlogResource", null, null, null, null, null, null);
			if (cr.getColumnIndex("type") == -1){
				String sql = "alter table BlogResource add column type text";
				db.execSQL(sql);
			}
			if (cr.getColumnIndex("shareAble") == -1){
				String sql = "alter table BlogResource add column shareAble bit";
				db.execSQL(sql);
			}
			cr.close();
		}
		
		if(oldVersion<53){
			// Removes every DiskPreview row whose previewStatus is set, keeping only the rows
			// where it is NULL; any upgrade from below 53 reaches this step.
			db.execSQL("delete from DiskPreview where previewStatus is not null");
		}
	}
}
