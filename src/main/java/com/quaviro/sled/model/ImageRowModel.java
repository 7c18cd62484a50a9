/*
 * Fixed row of up to COL_COUNT (four) DiskFileModel slots filled in order by add. add returns
 * false once the row is full, and unfilled slots stay null.
 */
package com.quaviro.sled.model;

public class ImageRowModel {
	
	public static final int COL_COUNT = 4; 

	protected DiskFileModel[] files = new DiskFileModel[COL_COUNT];
	
	protected int cnt = 0;
	
	public DiskFileModel[] getFiles() {
		return files;
	}
	
	public boolean add(DiskFileModel model) {
		if(isFull()){
			return false;
		}
		files[cnt] = model;
		cnt++;
		return true;
	}
	
	public boolean isFull(){
		return cnt>=COL_COUNT;
	}
	
}
