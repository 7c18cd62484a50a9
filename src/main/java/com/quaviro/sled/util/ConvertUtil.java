/*
 * Converts a database Cursor into a map of its first row, a list of row maps, or a JSON array, and
 * converts a JSONObject into maps. Every cursor value is read with getString, whatever the column
 * type. Each cursor method closes the cursor it is given, so callers must not use that cursor
 * afterwards.
 */
package com.quaviro.sled.util;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConvertUtil {
    /**
     * Cursor转成HashMap
     * @param cursor
     * @return
     */
    public static HashMap<String, Object> mapFromCursor(Cursor cursor) {
        HashMap<String, Object> group = null;
        // Only the first row is read, and an empty cursor gives null instead of an empty map.
        if(cursor.moveToFirst()) {
            group = new HashMap<String, Object>();
            String[] columns = cursor.getColumnNames();
            for(String colName : columns) {
                // Duplicate column names collapse into a single key in the map.
                group.put(colName, cursor.getString(cursor.getColumnIndex(colName)));
            }
        }
        cursor.close();
        return group;
    }

    /**
     * Cursor转成Map数组
     *
     * @param cursor
     * @return
     */
    public static ArrayList<HashMap<String, Object>> mapArrayFromCursor(Cursor cursor) {
        ArrayList<HashMap<String, Object>> groupList = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> group;
        String[] columns = cursor.getColumnNames();
        // moveToNext starts from the cursor's current position. A fresh cursor yields every row,
        // while a cursor that has already moved skips the rows up to and including its current
        // one.
        while(cursor.moveToNext()) {
            group = new HashMap<String, Object>();
            groupList.add(group);
            for(String colName : columns) {
                group.put(colName, cursor.getString(cursor.getColumnIndex(colName)));
            }
        }
        cursor.close();
        return groupList;
    }

    public static JSONArray jsonArrayFromCursor(Cursor cursor) throws JSONException {
        JSONArray groupList = new JSONArray();
        JSONObject group;
        String[] columns = cursor.getColumnNames();
        while(cursor.moveToNext()) {
            group = new JSONObject();
            // The object is added before it is filled; the array keeps the reference, so the later
            // puts still show up in it.
            groupList.put(group);
            for(String colName : columns) {
                group.put(colName, cursor.getString(cursor.getColumnIndex(colName)));
            }
        }
        cursor.close();
        return groupList;
    }

    public static HashMap<String, Object> jsonObjectToMap(JSONObject data) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keyIter = data.keys();
        while(keyIter.hasNext()) {
            String key = keyIter.next();
            // Values come from JsonUtil.get. jsonObjectToStringMap differs only in passing each
            // value through Util.toString.
            Object value = JsonUtil.get(data, key);
            map.put(key, value);
        }
        return map;
    }

    public static HashMap<String, String> jsonObjectToStringMap(JSONObject data) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keyIter = data.keys();
        while(keyIter.hasNext()) {
            String key = keyIter.next();
            Object value = JsonUtil.get(data, key);
            map.put(key, Util.toString(value));
        }
        return map;
    }
}
