package bingo.touch.link;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs a BTInstallTaskCore as an AsyncTask, calling the matching core step in each lifecycle step.
 * Progress the core reports is republished through publishProgress, so onProgressUpdate passes it
 * to the optional TaskListener.
 */
public class BTInstallTask extends AsyncTask<String, Integer, String> {

	BTInstallTaskCore btInstallTaskCore;
	TaskListener taskListener;
	public BTInstallTask(Context context,TaskObject taskObject,TaskListener taskListener) {
		this.btInstallTaskCore = new BTInstallTaskCore(context, taskObject) {
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				BTInstallTask.this.publishProgress(values);
			}
		};
		this.taskListener = taskListener;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		btInstallTaskCore.onPreExecute();
		if (taskListener != null) {
			taskListener.onTaskBegin();
		}
	}
	
	@Override
	public String doInBackground(String... params) {
		btInstallTaskCore.doInBackground(params);
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (taskListener != null) {
			taskListener.onTaskProgress(values);
		}
	}	

	@Override
	public void onPostExecute(String result) {
		btInstallTaskCore.onPostExecute(result);
		if (taskListener != null) {
			// The callback object is null when no download URL was set, because the core creates
			// it only on the install path.
			taskListener.onTaskFinish(btInstallTaskCore._callCallbackObject);
		}
		super.onPostExecute(result);
	}

}
