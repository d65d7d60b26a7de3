/*
 * Before each test it mounts the card, registers the media provider and makes AsyncTasks run at
 * once; after each test it wipes the static app state. Every activity a test starts goes through
 * the private start, which records its controller, runs setup and drains the main looper.
 * tearDownHost then destroys the recorded controllers newest first, and destroy lets a test end
 * one of them early. The static helpers drive the UI from the test thread: tap and press act and
 * then idle, and waitFor polls for bitmaps that decode threads post back.
 */
package jp.zalleno.android.mechastamp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost;

import jp.zalleno.android.mechastamp.billing.IabHelper;
import jp.zalleno.android.mechastamp.dao.DatabaseHelper;
import jp.zalleno.android.mechastamp.host.MediaProvider;
import jp.zalleno.android.mechastamp.manager.BitmapDecodeManager;
import jp.zalleno.android.mechastamp.manager.DialogManager;
import jp.zalleno.android.mechastamp.manager.FavoriteManager;
import jp.zalleno.android.mechastamp.manager.HistoryManager;
import jp.zalleno.android.mechastamp.manager.ParchaseManager;
import jp.zalleno.android.mechastamp.manager.PathManager;
import jp.zalleno.android.mechastamp.manager.StampManager;
import jp.zalleno.android.mechastamp.view.MyGridView;

/**
 * The host's part for the tests: a mounted card, the media provider, AsyncTasks run in place,
 * a fresh app state for each test, and the tab screens started inside their TabActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * The SKU that CatalogueTest puts among the owned SKUs before it opens package "3" to see it
	 * counted as bought.
	 */
	static final String PAID_SKU = "jp.zalleno.android.mechastamp.package03";

	/**
	 * Controllers in the order their activities were started; tearDownHost destroys whatever is
	 * still listed here.
	 */
	private final ArrayList<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUpHost() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// Background work of every AsyncTask runs on the calling thread, so a task's result is
		// posted before the next idle returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDownHost() throws Exception {
		DialogManager.init();
		// Newest first, so a tab screen started with its TabActivity as parent is torn down before
		// that TabActivity.
		for (int i = mControllers.size() - 1; i >= 0; i--) {
			mControllers.get(i).pause().stop().destroy();
		}
		// Purchases a test marked as owned must not carry over into the next test.
		IabHelper.OWNED_SKUS.clear();
		// The app keeps its database, preferences and caches in statics, which outlive a test.
		DatabaseHelper.deleteDatabase(RuntimeEnvironment.getApplication());
		// Nulls each singleton, so the next getInstance in a later test cannot hand back an
		// instance from this one.
		clear(FavoriteManager.class, "mInstance");
		clear(HistoryManager.class, "mInstance");
		clear(ParchaseManager.class, "mInstance");
		StampManager._RowDatas = null;
		StampManager._GridDatas.clear();
		PathManager.mPathCache.clear();
		BitmapDecodeManager.mBitmapCache.clear();
	}

	/**
	 * Reads and then nulls a static field by reflection; field.get(null) needs the field to be
	 * static, and the old value is returned.
	 */
	private static Object clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		Object value = field.get(null);
		field.set(null, null);
		return value;
	}

	<T extends Activity> T start(Class<T> type, Intent intent) {
		return start(Robolectric.buildActivity(type, intent));
	}

	/**
	 * Starts the package screen on its own, not through the tabs, with the package id in its
	 * extra; for example "1" is the free three-stamp package.
	 */
	GridActivity openPackage(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GridActivity.class);
		intent.putExtra(GridActivity.ES_SELECTED_ITEMID, id);
		return start(GridActivity.class, intent);
	}

	/** Starts the tab's screen from the tab's intent, as TabHost would, with the tabs as parent. */
	<T extends Activity> T startTab(TabActivity tabs, String tag, Class<T> type) {
		// The spec that TabActivity.addTab registered under this tag; its content intent carries
		// the action the tabs were started with.
		ShadowTabHost host = Shadow.extract(tabs.getTabHost());
		TabHost.TabSpec spec = host.getSpecByTag(tag);
		ShadowTabHost.ShadowTabSpec shadowSpec = Shadow.extract(spec);
		ActivityController<T> controller = Robolectric.buildActivity(type, shadowSpec.getContentAsIntent());
		// getParent() then returns the tabs, which CategoryActivity uses to start GridActivity for
		// a result.
		shadowOf(controller.get()).setParent(tabs);
		return start(controller);
	}

	/**
	 * Records the controller first, runs create, start and resume through setup, and then runs
	 * what those steps posted to the main looper.
	 */
	private <T extends Activity> T start(ActivityController<T> controller) {
		mControllers.add(controller);
		controller.setup();
		idle();
		return controller.get();
	}

	/**
	 * The return right after remove keeps the loop from going on over a list it just changed; an
	 * activity that was not started here is left alone.
	 */
	void destroy(Activity activity) {
		for (ActivityController<?> controller : mControllers) {
			if (controller.get() == activity) {
				mControllers.remove(controller);
				controller.pause().stop().destroy();
				return;
			}
		}
	}

	/**
	 * Runs every main-looper task that is due now, without moving the clock.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		// Moves the looper clock on, so delayed messages fall due; for example, 1100 ms lets the
		// top screen's delayed work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the wall clock move on, so that later entries get later timestamps. */
	static void later() throws InterruptedException {
		// 5 ms is enough for two entries added one after the other to differ in time, which the
		// newest-first order depends on.
		Thread.sleep(5);
	}

	/** A finger lifted from the view: what the project's image buttons and grid cells act on. */
	static void tap(View view) {
		// Only ACTION_UP is sent, at the view's top-left corner (0, 0), with down time and event
		// time both 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}

	/** Waits for the decode threads, which post their bitmaps to the main thread. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 s; it returns without failing when time runs out,
		// so the caller asserts the condition afterwards.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	static AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * button is an AlertDialog button id such as BUTTON_POSITIVE or BUTTON_NEGATIVE, pressed on
	 * the latest alert.
	 */
	static void press(int button) {
		latestAlert().getButton(button).performClick();
		idle();
	}

	static View cell(MyGridView grid, int position) {
		// getChildAt counts only the children on screen: with the first visible position 3,
		// position 5 is child 2, and a position off screen gives null.
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	static Intent nextStarted() {
		// Each call takes the next recorded intent off the queue, and gives null once no started
		// intent is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
