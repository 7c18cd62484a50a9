// Stand-in for the MuPDF demo's FilePicker (com.artifex.mupdfdemo), written from the app's calls
// (view/PDFView). MuPDF itself is not served; see README.
package com.artifex.mupdfdemo;

/**
 * Asks the host to pick a file (for a file form field of a PDF). The stand-in reader has no
 * form fields, so nothing asks.
 */
public class FilePicker {
	public interface FilePickerSupport {
		void performPickFor(FilePicker picker);
	}
}
