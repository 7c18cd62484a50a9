// Stand-in for DBFlow 3.0, written from the app's calls: a row that can store itself.
package com.raizlabs.android.dbflow.structure;

public interface Model {
	void save();

	void delete();

	void update();

	void insert();

	boolean exists();
}
