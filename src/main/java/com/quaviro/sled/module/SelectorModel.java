package com.quaviro.sled.module;

/**
 * The key of one chosen entry in a selector's chosen area (company, data type, id); equal keys
 * find the entry's view again (findViewWithTag).
 */
public class SelectorModel {

	protected String company;
	protected int dataType;
	protected String id;

	public SelectorModel(String company, int dataType, String id) {
		this.company = company;
		this.dataType = dataType;
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SelectorModel))
			return false;
		SelectorModel m = (SelectorModel) o;
		return dataType == m.dataType
				&& (company == null ? m.company == null : company.equals(m.company))
				&& (id == null ? m.id == null : id.equals(m.id));
	}

	@Override
	public int hashCode() {
		int h = dataType;
		h = h * 31 + (company == null ? 0 : company.hashCode());
		h = h * 31 + (id == null ? 0 : id.hashCode());
		return h;
	}
}
