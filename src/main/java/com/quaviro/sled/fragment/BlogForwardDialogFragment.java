/*
 * Shows a dialog for forwarding a blog post with an optional comment, and reports the outcome to a
 * listener. onCreate reads the account and source post from the arguments. onCreateView inflates
 * and wires the views, and onViewCreated fills a preview card with the original post's image,
 * author and content. When the source is itself a forward, the edit box is prefilled with that
 * forward's text. Typing "@" opens a contact picker, and each chosen user or account goes in as an
 * "@"-prefixed JSON token that findSsb draws as a name chip. OK checks the text and passes (true,
 * text), while cancel passes (false, "").
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.ui.ChatEditText;
import com.quaviro.sled.view.ExpressionsLayout;
import com.quaviro.sled.view.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class BlogForwardDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * This is the inflated layout. The private findViewById searches only inside it, so initViews
     * must run after it is assigned.
     */
    private View rootview;
    /**
     * Taken from the "accountModel" argument, or else from the logged-in user. If it is still
     * null, setViews disables OK.
     */
    private BlogAccountModel accountModel;
    /**
     * The post being forwarded. It may itself be a forward of an earlier base post.
     */
    private BlogModel srcBlogModel;

    private ImageView cardImg;
    private TextView cardAuthor;
    private TextView cardContent;
    private ChatEditText editText;
    private View faceView;
    private View delView;
    private View cancelView;
    private View okView;
    private ExpressionsLayout expressionsLayout;

    /**
     * Receives whether the user confirmed and, on OK, the edited text.
     */
    private Method.Action2<Boolean, String> clickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the arguments in onCreate means the models are ready before setViews runs in
        // onViewCreated.
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.fragment_forward_dialog,null);
        initViews();
        return rootview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setViews();
    }

    private void initData(){
        // The dialog must be created with an arguments bundle, because it is read here without a
        // null check.
        Bundle bundle = getArguments();
        accountModel = (BlogAccountModel)bundle.getSerializable("accountModel");
        srcBlogModel = (BlogModel)bundle.getSerializable("srcBlog");

        if(accountModel == null)
            accountModel = ModuleApiManager.getAuthApi().getLoginInfo().getBlogAccountModel();
    }

    private View findViewById(int rId){
        return rootview.findViewById(rId);
    }

    private void initViews(){
        cardImg = (ImageView) findViewById(R.id.mb_et_card_img);
        delView = findViewById(R.id.del_view);
        delView.setVisibility(View.INVISIBLE);

        cardAuthor = (TextView) findViewById(R.id.mb_et_card_author);
        cardContent = (TextView) findViewById(R.id.mb_et_card_content);

        editText = (ChatEditText) findViewById(R.id.edit_text);

        faceView = findViewById(R.id.btn_face);
        cancelView = findViewById(R.id.btn_cancel);
        okView = findViewById(R.id.btn_ok);

        faceView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);

        cardAuthor.setTextColor(Color.parseColor("#333333"));

        expressionsLayout = (ExpressionsLayout)findViewById(R.id.expressions_layout);
        // The emoji panel is 140 dp tall, converted to pixels for this device.
        int expHeight = UnitConverter.dip2px(getActivity(), 140);
        expressionsLayout.setExpressionType(2, expHeight);
        expressionsLayout.setOnFaceClickListener(new ExpressionsLayout.OnFaceClickListener() {
            @Override
            public void faceClick(String emoji) {
                editText.addFace(emoji);
            }
        });

        // Touching the field tries to open the keyboard, and the emoji panel is hidden if it
        // opens. Returning false still lets the EditText handle the touch, for example to place
        // the cursor.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                boolean isOpenKeyboard =
                        InputMethodManager.getInputMethodManager().showSoftInput(v, 2);
                if (isOpenKeyboard)
                    expressionsLayout.setVisibility(View.GONE);

                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This is the text just inserted. Typing "@" at offset 5 gives start 5 and count
                // 1, so inputchar is "@".
                String inputchar = s.toString().substring(start, start + count);

                // The picker opens only for a lone "@" that replaced nothing. Pasting "a@" or
                // deleting text gives a different inputchar, so it is skipped.
                if (inputchar.equals("@") && before <= 0) {
                    final BaseActivity activity = (BaseActivity) getActivity();
                    IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                    // The picker offers both users and accounts. They come back under the "user"
                    // and "account" extras.
                    paramContext.setDataType(IContactApi.DATATYPE_USER | IContactApi.DATATYPE_ACCOUNT);

                    Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(
                            activity, paramContext, null);
                    intent.putExtra("title","选择@对象");
                    activity.startActivityForResult(intent, activity.new ActivityResultAction() {

                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            // If the picker is cancelled, the typed "@" stays as plain text.
                            if (resultCode == Activity.RESULT_OK) {
                                // A synthetic DEL key press removes the "@" that opened the
                                // picker, so the mention tokens replace it.
                                KeyEvent keyEventDown = new KeyEvent(0, KeyEvent.KEYCODE_DEL);
                                editText.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);

                                if (data.hasExtra("user")) {
                                    List<SelectorModel> selectorModels =
                                            (ArrayList<SelectorModel>)data.getSerializableExtra("user");
                                    // Users are inserted with type 0 and accounts with type 3, one
                                    // token each, at the cursor.
                                    for (SelectorModel model : selectorModels) {
                                        insertAt(model.getId(),
                                                model.getName(),
                                                0,
                                                editText.getTextSize());
                                    }
                                }

                                if (data.hasExtra("account")) {
                                    List<SelectorModel> models =
                                            (ArrayList<SelectorModel>)data.getSerializableExtra("account");
                                    for (SelectorModel model : models) {
                                        insertAt(model.getId(),
                                                model.getName(),
                                                3,
                                                editText.getTextSize());
                                    }
                                }
                            }
                        };
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Builds {"id","name","type"} as JSON, prefixes "@" and runs it through findSsb to get an
     * AtSpan, then inserts it at the cursor. The name's braces become full-width, so "a{b}" is
     * stored as "a｛b｝" and none of its braces are JSON braces.
     */
    protected void insertAt(String id, String name, int type, float textSize) {
        try {
            String n = name;
            if (!TextUtils.isEmpty(name))
            {
                n = name.replace("{", "｛").replace("}", "｝");
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("name", n);
            jsonObject.put("type", type);

            Spannable span = findSsb("@"+ jsonObject.toString(), textSize);
            ViewUtil.insertText(editText, span);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Cancel tells the listener false with an empty string, then closes the dialog.
        if (viewId == R.id.btn_cancel) {
            if(clickListener != null){
                clickListener.invoke(false, "");
            }
            dismiss();
        } else if (viewId == R.id.btn_ok) {
            // This is the raw text, so each mention counts all of its JSON token characters toward
            // the 1000 limit, not just the visible name.
            String text = editText.getText().toString();
            if (StringUtil.isNullOrWhiteSpace(text)) {
                editText.setError("说点什么吧...");
                // The error is cleared again after 2 seconds. The dialog stays open.
                editText .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editText.setError(null);
                    }
                }, 2000);
                return;
            } else if (text.length() > 1000) {
                editText.setError("不能超过1000个字");
                editText .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editText.setError(null);
                    }
                }, 2000);
                return;
            }
            // The keyboard is hidden before the listener runs and the dialog closes.
            InputMethodManager.getInputMethodManager().hideSoftInputFromWindow(editText.getWindowToken(),0);
            if(clickListener != null){
                clickListener.invoke(true, text);
            }
            dismiss();
        } else if (viewId == R.id.btn_face) {
            // The face button toggles between the emoji panel and typing. Opening the panel clears
            // focus and hides the keyboard, and closing it gives focus back to the field.
            if(expressionsLayout.isShown()){
                expressionsLayout.setVisibility(View.GONE);
                editText.requestFocus();
            } else {
                editText.clearFocus();
                expressionsLayout.setVisibility(View.VISIBLE);
                InputMethodManager.getInputMethodManager().hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    private void setViews(){
        // Without an account, OK is disabled and the preview card is left empty.
        if(accountModel == null) {
            Toast.makeText(getActivity(), "账号初始化失败，请重试！", Toast.LENGTH_SHORT).show();
            okView.setEnabled(false);
            return;
        }
        if(srcBlogModel == null)
            return;

        // The card shows the base post. This is the source's embedded base model, or else the post
        // looked up by its base id, or else the source itself when it is an original.
        BlogModel baseBlog = srcBlogModel.getBaseBlogModel();
        if(baseBlog == null)
            if(!StringUtil.isNullOrWhiteSpace(srcBlogModel.getBaseBlogId()))
                baseBlog = BlogHelper.getBlogModelById(srcBlogModel.getBaseBlogId());

        if(baseBlog == null)
        {
            baseBlog = srcBlogModel;
        }

        List<BlogResourceModel> resourceModels = baseBlog.getResourceList();
        // Each image resource (type 0) shows the card image. With several images, later ones load
        // into the same view over earlier ones.
        for(BlogResourceModel resourceModel : resourceModels){
            if(resourceModel.getResourceType() == 0) {
                cardImg.setVisibility(View.VISIBLE);

                String thumb = resourceModel.getResourceThumb();
                final String path = resourceModel.getResourceUrl();

                if(thumb != null) {
                    ImageLoader.getInstance().displayImage(thumb, cardImg, new EmptyImageLoadingListener() {

                        // Remembers the URI whose load started, so a failure falls back to the
                        // full image only when it matches that URI.
                        String uri;

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            uri = imageUri;
                            super.onLoadingStarted(imageUri, view);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            if (uri.equals(imageUri))
                                ImageLoader.getInstance().displayImage(path, cardImg);
                            super.onLoadingFailed(imageUri, view, failReason);
                        }
                    });
                }
            }
        }
        cardAuthor.setText("@" + baseBlog.getAccountName());
        String content = baseBlog.getContent();
        if (StringUtil.isNullOrWhiteSpace(content)) {
            cardContent.setText("");
        } else {
            // Parsing with findSsb makes emoji, @ tokens and topics in the content render as they
            // do in the editor.
            cardContent.setText(findSsb(content, cardContent.getTextSize()));
        }

        // This runs only when forwarding a forward. The box is prefilled with "//@" + the source's
        // author + ": " + its content, for example "//@bob: nice", and the cursor is placed before
        // it.
        if(baseBlog != srcBlogModel){
            String preString = "//@" + srcBlogModel.getAccountName() + ": "+srcBlogModel.getContent();
            editText.setText(findSsb(preString, editText.getTextSize()));
            editText.setSelection(0);
        }
    }

    /**
     * Draws the mentioned name as an image over the whole token text. The text underneath keeps
     * the JSON.
     */
    protected class AtSpan extends ImageSpan {

        public AtSpan(String name, float textSize) {
            super(BlogHelper.createAtDrawable(getActivity(), name, textSize));
        }

    }

    /**
     * Parses expressions first. Each LINK_AT_PATTERN match is then replaced by an AtSpan built
     * from the "name" in its group 1 JSON, and each TOPIC_PATTERN match gets a fixed color.
     */
    private SpannableStringBuilder findSsb(String str, float textSize) {
        SpannableStringBuilder ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(
                2, str, 0.8f);
        Matcher matcher = PatternUtil.LINK_AT_PATTERN.matcher(ssb);
        while (matcher.find()) {
            MatchResult result = matcher.toMatchResult();
            int start = result.start();
            int end = result.end();
            String jsonStr;
            String name = null;
            try {
                jsonStr = matcher.group(1);
                JSONObject object = new JSONObject(jsonStr);
                name = object.getString("name");
                // An exclusive span keeps text typed at either edge outside the mention image.
                ssb.setSpan(new AtSpan(name, textSize), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                // A token whose JSON does not parse stays as plain text, and the loop moves on to
                // the next match.
                e.printStackTrace();
            }
        }
        matcher = PatternUtil.TOPIC_PATTERN.matcher(ssb);
        while (matcher.find()) {
            MatchResult result = matcher.toMatchResult();
            int start = result.start();
            int end = result.end();
            // Inclusive on both ends, so text typed right at a topic's edges takes on its color
            // too.
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#576B95")), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return ssb;
    }

    /**
     * If no listener is set, both buttons only close the dialog.
     */
    public void setOnDialogClickListener(Method.Action2<Boolean, String> clickListener){
        this.clickListener = clickListener;
    }

}
