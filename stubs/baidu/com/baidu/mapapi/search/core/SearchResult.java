// Stand-in for the Baidu map SDK's SearchResult (com.baidu.mapapi.search.core), written from the
// app's calls (LocationActivity, BDLocationView). Not served; see README.
package com.baidu.mapapi.search.core;

public class SearchResult {
	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND
	}

	public ERRORNO error = ERRORNO.RESULT_NOT_FOUND;
}
