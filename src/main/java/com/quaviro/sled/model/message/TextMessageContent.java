/*
 * Plain text message content, run through the expression factory into a CharSequence.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.util.ExpressionsFactory;

public class TextMessageContent extends MessageContent {

    protected CharSequence text;

    public TextMessageContent() {

    }

    public TextMessageContent(DMessageModel msgEntity) {
        super(msgEntity);
    }

    @Override
    public void parseContentString(String content) {
        // Surrounding whitespace is dropped, so "  hi " round-trips as "hi".
        this.text = ExpressionsFactory.getInstance().parseExpressionsOfContent(2, content.trim());
    }

    @Override
    public String toContentString() {
        // text stays null when the content was empty or the no-argument constructor was used. This
        // method and getBrief need it set.
        return text.toString();
    }

    @Override
    public String getBrief() {
        return this.text.toString();
    }

    public CharSequence getText() {
        return text;
    }
}
