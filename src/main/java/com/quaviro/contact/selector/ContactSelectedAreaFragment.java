/*
 * Shows the chosen items as a horizontal strip of avatar-and-name tiles, next to an OK button
 * whose label counts them. addChoose builds a tile tagged with its SelectorModel, and removeChoose
 * finds a tile by that tag and drops it. Both calls refresh the count afterwards. Taps on a tile
 * and on OK go to the OnSelectedAreaListener set with setOnListener. The root view is cached, so
 * the layout and listeners are set up only once per fragment instance.
 */
package com.quaviro.contact.selector;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.activity.OldBaseFragment;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UnitConverter;

public class ContactSelectedAreaFragment extends OldBaseFragment {
    protected HorizontalScrollView selectedAreaScrollview;
    protected ViewGroup selectedAreaLayout;
    protected TextView okView;
    protected LayoutInflater inflater;
    protected OnSelectedAreaListener listener;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // rootView survives view recreation, so inflating and wiring happen only on the first call
        // and later calls return the same view.
        if (rootView == null) {
            this.inflater = inflater;
            rootView = inflater.inflate(R.layout.contact_selected_area_fragment, null);

            selectedAreaScrollview = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view);
            selectedAreaLayout = (ViewGroup)rootView.findViewById(R.id.selected_area_layout);
            okView = (TextView)rootView.findViewById(R.id.ok_view);

            initViews();
            initListeners();
        }
        return rootView;
    }

    @Override
    protected void initViews()
    {
        super.initViews();
        setOkText();
    }

    @Override
    protected void initListeners()
    {
        super.initListeners();

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOkClick();
                }
            }
        });
    }

    /**
     * Duplicates are not checked, so adding the same model twice gives two tiles and each
     * removeChoose call takes away one of them.
     */
    public void addChoose(final SelectorModel selectorModel)
    {
        // Converts 5 dp to pixels for the device, for example 10 px at density 2.
        int padding = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 5);
        LinearLayout itemView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(llp);
        itemView.setPadding(padding, padding, padding, padding);
        itemView.setOrientation(LinearLayout.VERTICAL);
        itemView.setGravity(Gravity.CENTER);
        // The tag is the key that removeChoose looks up, and the lookup compares tags with equals.
        itemView.setTag(selectorModel);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(selectorModel);
            }
        });

        // The 30 dp image size also caps the label width, so long names are cut with an ellipsis
        // to the avatar's width.
        int imageSize = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 30);
        ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        itemView.addView(imageView);

        TextView textView = new TextView(getActivity());
     textView.setSingleLine(true);
          textView.setTextColor(Color.BLACK);
          textView.setMaxWidth(imageSize);
          textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
          textView.setEllipsize(TextUtils.TruncateAt.END);
          textView.setGravity(Gravity.CENTER);
        llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        llp.topMargin = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 2);
        llp.gravity = Gravity.CENTER;
        itemView.addView(textView, llp);

        // Takes the label from the raw model's own name for the four known types; any other type
        // leaves the label blank, while the avatar uses the SelectorModel's name.
        Object obj = selectorModel.getRaw();

        if (obj instanceof DUserModel) {
            DUserModel userModel = (DUserModel)obj;
            textView.setText(userModel.getName());
        }else if (obj instanceof DGroupModel) {
            DGroupModel groupModel = (DGroupModel)obj;
            textView.setText(groupModel.getName());
        }else if (obj instanceof DOrganizationModel) {
            DOrganizationModel orgModel = (DOrganizationModel)obj;
            textView.setText(orgModel.getName());
        }
        else if (obj instanceof DAccountModel) {
            DAccountModel accountModel = (DAccountModel)obj;
            textView.setText(accountModel.getName());
        }
        ModuleApiManager.getContactApi().setAvatar(imageView, selectorModel.getTalkWithType(), selectorModel.getId(), selectorModel.getName());

        selectedAreaLayout.addView(itemView);

        // The 200 ms delay lets the new tile be measured first, so scrolling to the layout's width
        // brings the newest tile into view.
        selectedAreaScrollview.postDelayed(new Runnable() {
            @Override
            public void run() {
                selectedAreaScrollview.scrollTo(selectedAreaLayout.getWidth(), 0);

            }
        }, 200);

        setOkText();
    }

    public void removeChoose(SelectorModel selectorModel)
    {
        View itemView = selectedAreaLayout.findViewWithTag(selectorModel);
        if (itemView != null) {
            selectedAreaLayout.removeView(itemView);
            setOkText();
        }
    }

    protected void setOkText()
    {
        // The count is the strip's child count; for example, three tiles show the number 3 in the
        // label.
        okView.setText(String.format("确定(%s)", selectedAreaLayout.getChildCount()));
    }

    /**
     * Only one listener is kept; with none set, taps on tiles and on OK do nothing.
     */
    public void setOnListener(OnSelectedAreaListener l) {
        listener = l;
    }

    public interface OnSelectedAreaListener {
        public void onItemClick(SelectorModel selectorModel);
        public void onOkClick();
    }
}
