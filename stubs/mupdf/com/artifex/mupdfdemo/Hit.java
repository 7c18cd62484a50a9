// Stand-in for the MuPDF demo's Hit (com.artifex.mupdfdemo), written from the app's calls
// (view/PDFView). MuPDF itself is not served; see README.
package com.artifex.mupdfdemo;

/** What a tap on a page hit. */
public enum Hit {
	Nothing, Widget, Annotation
}
