/*
 * Streams one JSON object from an android JsonReader into a model instance by setting fields of
 * the same name through Reflector. For each key it finds the field, picks the reader call that
 * matches the field's type, or the serialized type of an ActiveAndroid TypeSerializer, then lets
 * that serializer turn the raw value into the field value. Keys with no field are read by
 * tryReadValue, so the reader stays in step, and may be collected into a JSONObject. Null values
 * are skipped, so those fields keep whatever the new instance holds.
 */
package com.quaviro.sled.db;

import android.util.JsonReader;
import android.util.JsonToken;

import com.activeandroid.Cache;
import com.activeandroid.serializer.TypeSerializer;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.LogPrint;

import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONObject;

public class JsonReaderHelper {
    public static final String TAG = "JsonReaderHelper";

    public static <T> T readModel(JsonReader reader, Class<?> modelType) throws Exception {
        return readModel(reader, modelType, null);
    }

    /**
     * modelType needs a no-argument constructor that newInstance can call; its exceptions
     * propagate to the caller.
     */
    public static <T> T readModel(JsonReader reader, Class<?> modelType, JSONObject jExcess) throws Exception {
        T model = (T) modelType.newInstance();
        return readModel(reader, model, jExcess);
    }

    /**
     * The reader must be positioned at the start of an object; after success it sits just past
     * that object's closing brace.
     */
    public static <T> T readModel(JsonReader reader, T model, JSONObject jExcess) throws Exception {
        String name = "";
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                name = reader.nextName();
                boolean isNull = reader.peek() == JsonToken.NULL;
                if(isNull) {
                    reader.nextNull();
                    continue;
                }
                Object val = null;
                Field field = null;
                // Any failure to look up the field counts as no matching field, so the key goes
                // the unmatched route.
                try {
                    field = Reflector.Cache.getField(model.getClass(), name);
                }catch (Exception ex){
                    field = null;
                }
                if(field == null) {
                    // Values without a matching field are collected into jExcess
                    val = tryReadValue(reader);
                    // JSONObject.put with a null value removes the name, so nested objects and
                    // arrays, which tryReadValue skips, end up absent from jExcess.
                    if(jExcess != null)
                        jExcess.put(name, val);
                }else {
                    Class<?> fieldClass = field.getType();
                    // With a serializer, the JSON is read as the serializer's stored type, for
                    // example a long for a field whose serializer stores longs, and deserialize
                    // turns it into the field type.
                    TypeSerializer fieldTypeParser = Cache.getParserForType(fieldClass);
                    if (fieldTypeParser != null) {
                        fieldClass = fieldTypeParser.getSerializedType();
                    }
                    val = null;

                    if (fieldClass.equals(Byte.class) || fieldClass.equals(byte.class)) {
                        val = reader.nextString();
                    } else if (fieldClass.equals(Short.class) || fieldClass.equals(short.class)) {
                        val = reader.nextInt();
                    } else if (fieldClass.equals(Integer.class) || fieldClass.equals(int.class)) {
                        val = reader.nextInt();
                    } else if (fieldClass.equals(Long.class) || fieldClass.equals(long.class)) {
                        try {
                            val = reader.nextLong();
                        } catch (Exception ex) {
                            // Date fields may also arrive as formatted strings
                            if (field.getType() == Date.class) {
                                String str = reader.nextString();
                                val = AppGlobal.sdf1.parse(str);
                                // The string has already been parsed into a Date, so the
                                // serializer is bypassed for this value.
                                fieldTypeParser = null;
                            } else {
                                throw ex;
                            }
                        }
                    } else if (fieldClass.equals(Float.class) || fieldClass.equals(float.class)) {
                        val = reader.nextDouble();
                    } else if (fieldClass.equals(Double.class) || fieldClass.equals(double.class)) {
                        val = reader.nextDouble();
                    } else if (fieldClass.equals(Boolean.class) || fieldClass.equals(boolean.class)) {
                        try {
                            val = reader.nextBoolean();
                        } catch (Exception ex) {
                            // Accepts numeric flags too: 1 becomes true and any other integer
                            // false.
                            val = reader.nextInt() == 1;
                        }
                    } else if (fieldClass.equals(Character.class) || fieldClass.equals(char.class)) {
                        val = reader.nextString();
                    } else if (fieldClass.equals(String.class)) {
                        val = reader.nextString();
                    } else if (fieldClass.equals(Byte[].class) || fieldClass.equals(byte[].class)) {
                        val = reader.nextString();
                    }
                    if (fieldTypeParser != null && val != null) {
                        val = fieldTypeParser.deserialize(val);
                    }
                    Reflector.set(model, val, name);
                }
            }
            reader.endObject();
        }catch (Exception ex){
            ex.printStackTrace();
            LogPrint.debug(TAG, "lastFieldName:" + name);
            throw ex;
        }
        return model;
    }

    /**
     * Returns null for null tokens and for skipped objects or arrays; otherwise a String or
     * Boolean, or a number if nextString does not take it.
     */
    public static Object tryReadValue(JsonReader reader){
        // Tries each token type in turn until one succeeds
         Object val = null;
        try{
            // nextNull throws unless the next token is null, which moves on to the next attempt.
            reader.nextNull();
        }catch (Exception e1){
            try {
                // JsonReader.nextString also accepts a number and returns its text, so numeric
                // values come back here as strings.
                val = reader.nextString();
            } catch (Exception e2) {
                try {
                    val = reader.nextBoolean();
                } catch (Exception e3) {
                    try {
                        val = reader.nextInt();
                    } catch (Exception e4) {
                        try {
                            val = reader.nextLong();
                        } catch (Exception e5) {
                            try {
                                val = reader.nextDouble();
                            } catch (Exception e6) {
                                // Objects and arrays are skipped so the reader stays in step
                                try {
                                    reader.skipValue();
                                } catch (Exception e7) {
                                }
                            }
                        }
                    }
                }
            }
        }
        return val;
    }
}
