// Stand-in for the maker's copy of android.util.JsonToken (package android2.util), written from the
// app's calls: the kinds of token a JsonReader can be at.
package android2.util;

public enum JsonToken {
	BEGIN_ARRAY, END_ARRAY, BEGIN_OBJECT, END_OBJECT, NAME, STRING, NUMBER, BOOLEAN, NULL, END_DOCUMENT
}
