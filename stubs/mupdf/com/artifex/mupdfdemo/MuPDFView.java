// Stand-in for the MuPDF demo's MuPDFView (com.artifex.mupdfdemo), written from the app's calls
// (view/PDFView). MuPDF itself is not served; see README.
package com.artifex.mupdfdemo;

/** A page view of the reader. */
public interface MuPDFView {
	void setPage(int page);

	/** Drops a selected annotation, if any (the stand-in pages have none). */
	void deselectAnnotation();
}
