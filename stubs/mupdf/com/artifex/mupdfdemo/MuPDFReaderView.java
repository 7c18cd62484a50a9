// Stand-in for the MuPDF demo's MuPDFReaderView (com.artifex.mupdfdemo), written from the app's
// calls (view/PDFView). See README.
package com.artifex.mupdfdemo;

import android.content.Context;

/** The PDF reader: a ReaderView whose taps on a page report what they hit. */
public class MuPDFReaderView extends ReaderView {

	public MuPDFReaderView(Context context) {
		super(context);
	}

	/** Called when a tap hits something on the page (the stand-in pages hold nothing to hit). */
	protected void onHit(Hit item) {
	}
}
