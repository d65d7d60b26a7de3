/*
 * Runs a chain of Task objects in order, each on an AsyncTask background thread, optionally under
 * a progress dialog. Each step is built with addTask, then any setResult calls, then commit;
 * execute walks the committed tasks from key 1. After each task, a follow-up chosen by the result
 * code runs on the main thread, and then the next step starts. Tasks share the argument and
 * return-value maps, the result code and the finish flag through the manager passed to run, and
 * finish() stops the chain before the next step.
 */
package jp.zalleno.android.mechastamp.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

public class TaskManager {
	public static interface Task {
		abstract void run(TaskManager manager);
	}

	/**
	 * Read after every task to pick its follow-up; nothing resets it between steps, so a task that
	 * sets no code leaves the previous value in force.
	 */
	private int mResultCode = 0;
	private boolean mFinish = false;
	private Activity mActivity;
	/**
	 * Key of the step being built; starts at 1 and advances only in commit.
	 */
	private int mIndex;
	private ProgressDialog mProgressDialog;
	private boolean mIsShowProgressDialog;

	private SortedMap<Integer, Task> mTasks = new TreeMap<Integer, Task>();
	private SortedMap<Integer, Task> mCommitedTasks = new TreeMap<Integer, Task>();
	private HashMap<Integer, HashMap<Integer, Task>> mResults = new HashMap<Integer, HashMap<Integer, Task>>();
	private HashMap<String, Object> mReturnValues = new HashMap<String, Object>();
	private HashMap<String, Object> mArgs = new HashMap<String, Object>();

	private TaskManager(Activity activity) {
		mActivity = activity;
		mIndex = 1;
	}

	/**
	 * インスタンスの取得
	 * @return
	 */
	public static TaskManager getInstance(Activity activity) {
		TaskManager task = new TaskManager(activity);
		task.mResultCode = 0;
		task.mFinish = false;
		task.mTasks.clear();
		task.mCommitedTasks.clear();
		task.mResults.clear();
		task.mReturnValues.clear();
		task.mArgs.clear();
		task.mActivity = activity;
		task.mIndex = 1;
		task.mProgressDialog = null;
		return task;
	}

	/**
	 * 処理の完了を行い、タスクへ制御を返す
	 */
	public void finish() {
		mFinish = true;
	}

	/**
	 * 処理が完了しているかを確認する
	 * @return
	 */
	public boolean isFinish() {
		return mFinish;
	}

	/**
	 * プログレスダイアログを表示するか否か
	 * @param flg
	 */
	public void setIsShowProgressDialog(boolean flg) {
		this.mIsShowProgressDialog = flg;
	}

	/**
	 * Taskの戻り値を保持する
	 * null/ダメ絶対/
	 * @param key
	 * @param value
	 */
	public void putReturnValue(String key, Object value) {
		mReturnValues.put(key, value);
	}

	/**
	 * Taskの戻り値を<String>で取得する
	 * @param key
	 * @return
	 */
	public String getReturnString(String key) {
		return mReturnValues.get(key).toString();
	}

	/**
	 * Taskの戻り値を<int>で取得する
	 * @param key
	 * @return
	 */
	public int getReturnInt(String key) {
		// Parses the value's text, so an absent key throws NullPointerException and non-numeric
		// text throws NumberFormatException.
		return Integer.parseInt(mReturnValues.get(key).toString());
	}

	/**
	 * Taskの戻りの予備
	 * @param key
	 * @return
	 */
	public Object getReturnValue(String key) {
		return mReturnValues.get(key);
	}

	/**
	 * Taskで利用する引数をセットする
	 * @param key
	 * @param value
	 */
	public void putArg(String key, Object value) {
		mArgs.put(key, value);
	}

	/**
	 * Taskで利用する引数利用Task内にて実施
	 * @param key
	 * @return
	 */
	public Object getArg(String key) {
		return mArgs.get(key);
	}

	/**
	 * Taskの結果を返す
	 * @param code
	 */
	public void setResultCode(int code) {
		mResultCode = code;
	}

	/**
	 * Taskを登録する
	 * @param task
	 */
	public void addTask(Task task) {
		mTasks.put(mIndex, task);
	}

	/**
	 * 直前に登録されたTaskに対して結果を登録する
	 * @param resultCode
	 * @param afterTask
	 */
	public void setResult(int resultCode, Task afterTask) {
		// 直前に登録されたタスクに対してのみ設定可
		HashMap<Integer, Task> results = mResults.get(mIndex);
		// Must be called before commit, which moves mIndex on. Example: addTask(a); setResult(2,
		// b); commit() stores a at key 1 and runs b after a whenever the result code is 2.
		if (results == null) {
			results = new HashMap<Integer, Task>();
		}
		results.put(resultCode, afterTask);
		mResults.put(mIndex, results);
	}

	/**
	 * taskの登録を行う
	 */
	public void commit() {
		// With nothing added at the current key this does nothing and the key stays put, so
		// committed keys stay contiguous from 1.
		if (mTasks.get(mIndex) != null) {
			mCommitedTasks.put(mIndex, mTasks.get(mIndex));
			mIndex++;
		}
	}

	/**
	 * タスクの実行
	 */
	public void execute() {
		execute(null);
	}

	/**
	 * 進捗描画付きのタスク実行
	 * @param progressMessage
	 */
	public void execute(final String progressMessage) {
		if (mCommitedTasks.size() == 0) return ;

		// The empty background step only gets onPostExecute onto the main thread, where the dialog
		// is shown and the chain starts at key 1.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// 表示指定があればプログレスダイアログを表示する
				if (mIsShowProgressDialog) {
					mProgressDialog = DialogManager.showProgressDialog(mActivity, progressMessage);
				}
				executeAsyncTask(1);
			}

		}.execute((Void) null);
	}

	/**
	 * １つのタスクを実行する
	 * 再帰的に実行されていく
	 * @param key
	 */
	private void executeAsyncTask(final int key) {

		final Task task = mCommitedTasks.get(key);

		// The chain ends at the first missing key or once a task has called finish().
		if (task == null || mFinish) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				// Dismisses on the main thread through an empty AsyncTask; the activity reference
				// is cleared only on this path, when a dialog was showing.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						mProgressDialog.dismiss();
					}

				}.execute((Void) null);
				mActivity = null;
			}
			return ;
		}

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				task.run(TaskManager.this);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread; the follow-up task runs synchronously here, and then
				// the next key starts a new AsyncTask.
				HashMap<Integer, Task> results = mResults.get(key);
				if (results != null) {
					Task taskForResult = results.get(mResultCode);
					if (taskForResult != null) {
						taskForResult.run(TaskManager.this);
					}
				}
				executeAsyncTask(key + 1);
			}

		}.execute((Void) null);

	}
}
