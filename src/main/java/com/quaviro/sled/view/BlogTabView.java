/*
 * Builds one TextView per TabItemModel inside a horizontal LinearLayout and colours each by the
 * current selection. loadFromExtend reads the models from the raw config and hands them to
 * setData, which rebuilds the tabs and calls refresh. A tap on a tab goes through setSelected,
 * which repaints and then tells the listener. Each tab carries its model as its tag, and refresh
 * finds the selected tab by comparing that tag with selected by identity, so the highlight follows
 * model instances rather than keys.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

/**
 * Scrollable row of blog tabs, read from the menu config (raw/_appsetting: the "item" children
 * of a node, with key and text). The selected tab is blue and underlined; selecting one tells the
 * listener.
 */
public class BlogTabView extends HorizontalScrollView {

	public interface OnSelectedListener {
		void onSelected(TabItemModel model);
	}

	public static class TabItemModel {
		protected String key;
		protected String text;

		public TabItemModel(String key, String text) {
			this.key = key;
			this.text = text;
		}

		public String getKey() {
			return key;
		}

		public String getText() {
			return text;
		}
	}

	protected LinearLayout container;
	/**
	 * Holds the models of the shown tabs, in order; setData replaces its contents, and getData
	 * hands out this same list.
	 */
	protected final List<TabItemModel> data = new ArrayList<TabItemModel>();
	/**
	 * setData does not reset this, so after new data no tab is highlighted unless one of the new
	 * models is this same instance.
	 */
	protected TabItemModel selected;
	protected OnSelectedListener onSelectedListener;

	public BlogTabView(Context context) {
		super(context);
		initialize();
	}

	public BlogTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		setHorizontalScrollBarEnabled(false);
		container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container);
	}

	/** Reads the tabs under the config node at the XPath (e.g. "//Config/MicroBlog/Menu"). */
	public void loadFromExtend(String path) {
		List<TabItemModel> items = new ArrayList<TabItemModel>();
		try {
			Document doc = XmlUtil.loadStream(getResources().openRawResource(R.raw._appsetting));
			NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path + "/item", doc, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				items.add(new TabItemModel(e.getAttribute("key"), e.getAttribute("text")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after an exception, so a failed read clears the tabs or shows only the items
		// parsed before the failure; a missing key or text attribute arrives as an empty string.
		setData(items);
	}

	public void setData(List<TabItemModel> items) {
		data.clear();
		data.addAll(items);
		container.removeAllViews();
		// 12dp in pixels, truncated: at density 2.0 this is 24.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		for (final TabItemModel model : data) {
			TextView tab = new TextView(getContext());
			tab.setText(model.getText());
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setPadding(pad, pad, pad, pad);
			tab.setTag(model);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelected(model);
				}
			});
			container.addView(tab);
		}
		refresh();
	}

	public List<TabItemModel> getData() {
		return data;
	}

	public TabItemModel getSelected() {
		return selected;
	}

	public void setSelected(TabItemModel model) {
		selected = model;
		refresh();
		// Repaints before notifying; a null model only clears the highlight, and tapping the
		// current tab again still notifies.
		if (onSelectedListener != null && model != null)
			onSelectedListener.onSelected(model);
	}

	protected void refresh() {
		// Every child is a tab TextView added by setData, so the cast holds.
		for (int i = 0; i < container.getChildCount(); i++) {
			TextView tab = (TextView) container.getChildAt(i);
			boolean on = tab.getTag() == selected;
			tab.setTextColor(on ? Color.rgb(0x3d, 0x8b, 0xe8) : Color.DKGRAY);
			tab.getPaint().setUnderlineText(on);
			tab.invalidate();
		}
	}

	public void setOnSelectedListener(OnSelectedListener l) {
		onSelectedListener = l;
	}
}
