/*
 * Base for schedule fragments: the input hooks do nothing by default, for subclasses to override,
 * and replaceFrameLayout swaps a child fragment into a container.
 */
package fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;

import com.quaviro.sled.fragment.BaseFragment;

public abstract class ScheduleBaseFragment extends BaseFragment {
	/**
	 * 文本发生改变时的响应动作
	 * @param s
	 */
	public void onInputChanged(Editable s)
	{
		
	}
	
	/**
	 * 进行搜索动作
	 * @param searhWord
	 * @return
	 */
	public boolean onInputSearch(String searhWord)
	{
		return true;
	}
	
	protected void replaceFrameLayout(int resId, Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(resId, fragment);    
		// commitAllowingStateLoss does not throw when state has already been saved, at the cost
		// that this change may be lost on restore.
		ft.commitAllowingStateLoss(); 
	}
}
