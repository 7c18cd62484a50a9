// Stand-in for the MuPDF demo's OutlineActivityData (com.artifex.mupdfdemo), written from the
// app's calls (view/PDFView). MuPDF itself is not served; see README.
package com.artifex.mupdfdemo;

/** Outline (table of contents) state shared with an outline screen; cleared on each new file. */
public class OutlineActivityData {
	private static OutlineActivityData singleton;

	public int position;

	public static void set(OutlineActivityData d) {
		singleton = d;
	}

	public static OutlineActivityData get() {
		if (singleton == null)
			singleton = new OutlineActivityData();
		return singleton;
	}
}
