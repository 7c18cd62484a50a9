/*
 * On startup, runs the base application setup, then creates ATCompileUtil and reads its SSO_URL.
 */
package com.quaviro.sled.atcompile;

public class TestApplication extends BaseApplication{

	@Override
	public void onCreate() {
		super.onCreate();
		new ATCompileUtil();
		String s=""+ATCompileUtil.SSO_URL;
	}

}
