/*
 * A registry that maps message types to content classes and builds the matching content for an
 * entity by reflection.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class MessageContentFactory {

    public static HashMap<Integer, Class<? extends MessageContent>> msgCntClsMap = new HashMap<Integer, Class<? extends MessageContent>>();

    public static void regist(int msgType, Class<? extends MessageContent> cls) {
        // Registering the same type again replaces the earlier class.
        msgCntClsMap.put(msgType, cls);
    }

    public static MessageContent parse(DMessageModel msgEntity) {
        MessageContent result = null;

        Class<? extends MessageContent> cls = msgCntClsMap.get(msgEntity.getMsgType());
        if (cls != null) {
            try {
                // Needs a public constructor taking DMessageModel. Any failure, including one
                // thrown while parsing inside that constructor, is printed, and then the fallback
                // is tried.
                Constructor<? extends MessageContent> constructor = cls.getConstructor(DMessageModel.class);
                result = constructor.newInstance(msgEntity);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // fall back to the content class registered for message type 1
        if (result == null) {
            try {
                // If the fallback also fails, for example when nothing is registered for the text
                // type, the error is swallowed and null is returned.
                cls = msgCntClsMap.get(BaseMessageModel.MSG_TYPE_TEXT);
                Constructor<? extends MessageContent> constructor = cls.getConstructor(DMessageModel.class);
                result = constructor.newInstance(msgEntity);
            } catch (Throwable e) {
            }
        }

        return result;
    }
}
