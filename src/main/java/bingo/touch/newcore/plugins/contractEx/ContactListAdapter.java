/*
 * Binds a list of entries to check-box rows, recycling row views through ViewHolder and restoring
 * each box from the static isSelected map. Sections are upper-cased first characters, so SideBar's
 * letter maps to the first matching row.
 */
package bingo.touch.newcore.plugins.contractEx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import bingo.touch.newcore.R;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of ContractActivity: each entry ("name-number") with a checkbox. isSelected keeps the checked
 * state by position. The sections are the entries' first letters, for the SideBar.
 */
public class ContactListAdapter extends BaseAdapter implements SectionIndexer {
	/**
	 * Keyed by row position, not by entry; a missing key means unchecked. Static, so code
	 * elsewhere reads it through the class, and each new adapter replaces it, clearing earlier
	 * selections.
	 */
	public static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

	private Context context;
	private List<?> data;

	public ContactListAdapter(Context context, List<?> data) {
		this.context = context;
		this.data = data;
		isSelected = new HashMap<Integer, Boolean>();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.contract_list_item, parent, false);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.contactitem_nick);
			holder.cBox = (CheckBox) convertView.findViewById(R.id.contactitem_select_cb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvName.setText(String.valueOf(data.get(position)));
		Boolean selected = isSelected.get(position);
		// A recycled row keeps the last row's box state, so it is set on every bind.
		holder.cBox.setChecked(selected != null && selected);
		return convertView;
	}

	/** section is a letter (or '#'); the first row starting with it, or -1. */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < data.size(); i++) {
			String text = String.valueOf(data.get(i));
			// Linear scan from the top: with rows "amy-1" and "Ann-2", section 'A' (65) gives 0.
			if (text.length() > 0 && Character.toUpperCase(text.charAt(0)) == section)
				return i;
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		String text = String.valueOf(data.get(position));
		// An empty entry falls in '#'; "bob-2" gives 'B', 66.
		return text.length() == 0 ? '#' : Character.toUpperCase(text.charAt(0));
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	public static class ViewHolder {
		public TextView tvName;
		public CheckBox cBox;
	}
}
