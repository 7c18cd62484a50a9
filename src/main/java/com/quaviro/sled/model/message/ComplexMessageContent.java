/*
 * Message content kept as a parsed JSON object and serialized back as is. Its brief and type are
 * read from fields of that object.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.model.DMessageModel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ComplexMessageContent extends MessageContent {

    protected JsonObject contentJson;

    public ComplexMessageContent() {

    }

    public ComplexMessageContent(DMessageModel msgEntity) {
        super(msgEntity);
    }

    @Override
    public void parseContentString(String content) {
        JsonParser parser = new JsonParser();
        // The content must be a JSON object, because Gson throws for arrays and primitives.
        this.contentJson = parser.parse(content).getAsJsonObject();
    }

    @Override
    public String toContentString() {
        return contentJson.toString();
    }

    @Override
    public String getBrief() {
        // Needs a "brief" field, and getType needs a numeric "type" field. If either is missing,
        // get returns null and the call throws.
        return contentJson.get("brief").getAsString();
    }

    public int getType() {
        return contentJson.get("type").getAsInt();
    }

    public JsonObject getContentJson() {
        return contentJson;
    }
}
