/*
 * Maps rows and key-value data onto plain objects by reflection. Cursor rows from an ActiveAndroid
 * From query or a raw Cursor, JSONObjects and Maps are each walked name by name; a name is matched
 * to a declared field, a raw value is taken in the form the field type calls for, and
 * Reflector.set stores it. When ActiveAndroid has a TypeSerializer for a field's type, the raw
 * value is read as the serializer's stored type and then deserialized. Names with no field are
 * ignored, except that the JSON fill can copy them into a second object. The list helpers build
 * one new instance per element and fill it.
 */
package com.quaviro.sled.db;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.query.From;
import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.ReflectionUtils;
import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.ConvertUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.Util;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelHelper {
    public static <T> List<T> query(Class<?> cls, From from){
        return query(cls, from, null);
    }

    /**
     * Runs the From's SQL with its bound arguments on ActiveAndroid's open database; the returned
     * cursor is closed by the cursor overload.
     */
    public static <T> List<T> query(Class<?> cls, From from, Map<String, String> columnFieldNameMap){
        SQLiteDatabaseCompat db = Cache.openDatabase();
        Cursor cr = db.rawQuery(from.toSql(), from.getArguments());
        return query(cls, cr, columnFieldNameMap);
    }

    /**
     * cls must have a no-argument constructor. columnFieldNameMap renames columns to fields, for
     * example "user_name" to "userName"; unmapped columns use the column name itself.
     */
    public static <T> List<T> query(Class<?> cls, Cursor cr, Map<String, String> columnFieldNameMap){
        List<T> list = new ArrayList<>();
        try {
            String[] columnNames = cr.getColumnNames();
            while (cr.moveToNext()) {
                T objTmp = (T) cls.newInstance();
                // The instance is added before it is filled, so a row that fails midway is still
                // in the returned list with the fields set up to that point.
                list.add(objTmp);
                for (String columnName : columnNames) {
                    int columnIndex = cr.getColumnIndex(columnName);
                    boolean isColumnNull = cr.isNull(columnIndex);
                    // SQL NULL columns are skipped, leaving the field as the new instance set it.
                    if (!isColumnNull) {
                        Field f = null;
                        String fieldName = columnName;
                        try {
                            if(columnFieldNameMap != null) {
                                String tmpFieldName = columnFieldNameMap.get(columnName);
                                if(tmpFieldName != null) fieldName = tmpFieldName;
                            }
                            // A column with no matching field, or a failed lookup, is ignored
                            // rather than ending the row.
                            f = Reflector.Cache.getField(cls, fieldName);
                        }catch (Exception ex){
                            f = null;
                        }
                        if (f != null) {
                            Class<?> fieldClass = f.getType();
                            Object val = null;

                            TypeSerializer fieldTypeParser = Cache.getParserForType(fieldClass);
                            if (fieldTypeParser != null) {
                                fieldClass = fieldTypeParser.getSerializedType();
                            }
                            if (fieldClass.equals(Byte.class) || fieldClass.equals(byte.class)) {
                                val = cr.getInt(columnIndex);
                            } else if (fieldClass.equals(Short.class) || fieldClass.equals(short.class)) {
                                val = cr.getInt(columnIndex);
                            } else if (fieldClass.equals(Integer.class) || fieldClass.equals(int.class)) {
                                val = cr.getInt(columnIndex);
                            } else if (fieldClass.equals(Long.class) || fieldClass.equals(long.class)) {
                                val = cr.getLong(columnIndex);
                            } else if (fieldClass.equals(Float.class) || fieldClass.equals(float.class)) {
                                val = cr.getFloat(columnIndex);
                            } else if (fieldClass.equals(Double.class) || fieldClass.equals(double.class)) {
                                val = cr.getDouble(columnIndex);
                            } else if (fieldClass.equals(Boolean.class) || fieldClass.equals(boolean.class)) {
                                // Booleans are stored as integers: any non-zero value is true.
                                val = cr.getInt(columnIndex) != 0;
                            } else if (fieldClass.equals(Character.class) || fieldClass.equals(char.class)) {
                                // Only the first character of the stored text is kept.
                                val = cr.getString(columnIndex).charAt(0);
                            } else if (fieldClass.equals(String.class)) {
                                val = cr.getString(columnIndex);
                            } else if (fieldClass.equals(Byte[].class) || fieldClass.equals(byte[].class)) {
                                val = cr.getBlob(columnIndex);
                            }
                            if (fieldTypeParser != null && val != null) {
                                val = fieldTypeParser.deserialize(val);
                            }
                            Reflector.set(objTmp, val, fieldName);
                        }
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            cr.close();
        }
        return list;
    }

    public static void fill(Object object, JSONObject json) throws JSONException, ClassNotFoundException {
        fill(object, json, null);
    }

    /**
     * Walks the JSON's own keys, not the object's fields. Keys without a field are copied raw into
     * jExcess when it is given; JSONException from a value of the wrong shape propagates.
     */
    public static void fill(Object object, JSONObject json, JSONObject jExcess) throws JSONException, ClassNotFoundException {
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()){
            String name = iterator.next();
            Field f = null;
            try {
                f = Reflector.Cache.getField(object.getClass(), name);
            } catch (NoSuchFieldException e) {
            }
            if(f == null) {
                if(jExcess != null)
                jExcess.put(name, json.get(name));
                continue;
            }

            Class<?> fieldClass = f.getType();
            Object val = null;
            boolean isNull = json.isNull(name);
            // An explicit JSON null clears the field rather than leaving it untouched.
            if(isNull) {
                val = null;
            }else {
                TypeSerializer fieldTypeParser = Cache.getParserForType(fieldClass);
                if (fieldTypeParser != null) {
                    fieldClass = fieldTypeParser.getSerializedType();
                }

                if (fieldClass.equals(Byte.class) || fieldClass.equals(byte.class)) {
                    val = json.getInt(name);
                } else if (fieldClass.equals(Short.class) || fieldClass.equals(short.class)) {
                    val = json.getInt(name);
                } else if (fieldClass.equals(Integer.class) || fieldClass.equals(int.class)) {
                    val = json.getInt(name);
                } else if (fieldClass.equals(Long.class) || fieldClass.equals(long.class)) {
                    try {
                        // org.json converts numeric strings too, so "42" still reads as 42 here
                        // before any date parsing is tried.
                        val = json.getLong(name);
                    }catch (Exception ex){
                        // Long fields may also arrive as date strings
                        try {
                            String dateStr = json.getString(name);
                            // When neither a number nor a parsable date is found, the trace is
                            // printed and val stays null, so the field is set to null.
                            val = Util.getDate(dateStr).getTime();
                        }catch (Exception ex2){
                            ex2.printStackTrace();
                        }
                    }
                } else if (fieldClass.equals(Float.class) || fieldClass.equals(float.class)) {
                    val = json.getDouble(name);
                } else if (fieldClass.equals(Double.class) || fieldClass.equals(double.class)) {
                    val = json.getDouble(name);
                } else if (fieldClass.equals(Boolean.class) || fieldClass.equals(boolean.class)) {
                    try {
                        val = json.getBoolean(name);
                    } catch (Exception ex) {
                        // Accepts numeric flags as well: 1 gives true, any other integer false.
                        val = json.getInt(name) == 1;
                    }
                } else if (fieldClass.equals(Character.class) || fieldClass.equals(char.class)) {
                    val = json.getString(name).charAt(0);
                } else if (fieldClass.equals(String.class)) {
                    val = json.getString(name);
                } else if (fieldClass.equals(Byte[].class) || fieldClass.equals(byte[].class)) {
                    // The string is encoded with the platform default charset, not decoded from
                    // any binary form.
                    val = json.getString(name).getBytes();
                } else{
                    if(fieldClass.equals(JSONArray.class)) {
                        val = JsonUtil.get(json, name);
                    }else if(fieldClass.equals(JSONObject.class)){
                        val = JsonUtil.get(json, name);
                    }else if (ReflectionUtils.isSubclassOf(fieldClass, Enum.class)) {

                    }else if( fieldClass.equals(ArrayList.class)){
                        try {
                            // Each element of the JSON array must be an object; it becomes a
                            // HashMap of its keys, and any failure leaves val null.
                            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) fieldClass.newInstance();
                            JSONArray jArrayList = JsonUtil.getJSONArray(json, name);
                            int count = jArrayList.length();
                            for (int j = 0; j < count; j++) {
                                JSONObject jObj = jArrayList.getJSONObject(j);
                                HashMap<String, Object> map = ConvertUtil.jsonObjectToMap(jObj);
                                list.add(map);
                            }
                            val = list;
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
                if (fieldTypeParser != null && val != null) {
                    val = fieldTypeParser.deserialize(val);
                }
            }
            Reflector.set(object, val, name);
        }
    }

    /**
     * Walks the object's fields instead of the map's keys, so extra map entries are ignored and
     * only fields whose name is present as a key are set, even when the value is null.
     */
    public static void fill(Object object, Map<String, Object> map) throws JSONException, ClassNotFoundException {
        List<Field> fList = Reflector.Cache.getFieldList(object.getClass());
        for (Field f : fList){
            String name = f.getName();
            if(!map.containsKey(name)) continue;
            Class<?> fieldClass = f.getType();
            Object val = null;

            TypeSerializer fieldTypeParser = Cache.getParserForType(fieldClass);
            if (fieldTypeParser != null) {
                fieldClass = fieldTypeParser.getSerializedType();
            }

            if (fieldClass.equals(Byte.class) || fieldClass.equals(byte.class)) {
                // Numeric values are passed on as they are in the map; no widening or narrowing is
                // done here.
                val = map.get(name);
            } else if (fieldClass.equals(Short.class) || fieldClass.equals(short.class)) {
                val = map.get(name);
            } else if (fieldClass.equals(Integer.class) || fieldClass.equals(int.class)) {
                val = map.get(name);
            } else if (fieldClass.equals(Long.class) || fieldClass.equals(long.class)) {
                try {
                    // An Integer is widened to a long. The cast fails for any other non-Long value,
                    // which is then parsed as a "yyyy-MM-dd HH:mm:ss" string and stored as epoch
                    // milliseconds; if parsing also fails, val stays null.
                    val = map.get(name) instanceof Integer ? ((Integer) map.get(name)).longValue() : (Long) map.get(name);
                }catch (Exception ex){
                    try {
                        String dateStr = (String) map.get(name);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = sdf.parse(dateStr);
                        val = date.getTime();
                    }catch (Exception ex2){
                        ex2.printStackTrace();
                    }
                }
            } else if (fieldClass.equals(Float.class) || fieldClass.equals(float.class)) {
                val = map.get(name);
            } else if (fieldClass.equals(Double.class) || fieldClass.equals(double.class)) {
                val = map.get(name);
            } else if (fieldClass.equals(Boolean.class) || fieldClass.equals(boolean.class)) {
                try {
                    val = (Boolean) map.get(name);
                } catch (Exception ex) {
                    // A non-Boolean value must be an Integer; 1 gives true, other values false,
                    // and any other type throws out of this method.
                    val = ((Integer)map.get(name)) == 1;
                }
            } else if (fieldClass.equals(Character.class) || fieldClass.equals(char.class)) {
                // The value must be a String; its first character is stored.
                val = ((String)map.get(name)).charAt(0);
            } else if (fieldClass.equals(String.class)) {
                val = map.get(name);
            } else if (ReflectionUtils.isSubclassOf(fieldClass, Enum.class)) {

            }
            if (fieldTypeParser != null && val != null) {
                val = fieldTypeParser.deserialize(val);
            }
            Reflector.set(object, val, name);
        }
    }

    /**
     * A null array gives an empty list. Each element must be a JSONObject and klass needs a
     * no-argument constructor; keys with no field are dropped.
     */
    public static <T> List<T> jsonArrayToList(JSONArray jList, Class<T> klass) throws Exception{
        List<T> ret = new ArrayList<>();
        if(jList != null) {
            int count = jList.length();
            for (int i = 0; i < count; i++) {
                JSONObject json = jList.getJSONObject(i);
                T object = klass.newInstance();
                ModelHelper.fill(object, json);
                ret.add(object);
            }
        }
        return ret;
    }

    /**
     * A null list gives an empty list; each map fills one new instance of klass in order.
     */
    public static <T> List<T> mapListToList(List<Map<String, Object>> pList, Class<T> klass) throws Exception{
        List<T> ret = new ArrayList<>();
        if(pList != null) {
            int count = pList.size();
            for (int i = 0; i < count; i++) {
                Map<String, Object> map = pList.get(i);
                T object = klass.newInstance();
                ModelHelper.fill(object, map);
                ret.add(object);
            }
        }
        return ret;
    }

    /**
     * A null JSON gives null instead of an empty instance.
     */
    public static <T> T jsonToObject(JSONObject json, Class<T> klass) throws Exception{
        T object = null;
        if(json == null) object = null;
        else {
            object = klass.newInstance();
            ModelHelper.fill(object, json);
        }
        return object;
    }
}
