/*
 * Runs the app's start screen. On creation it registers four icon ad cells with one loader and
 * adjusts the top image's scaling from the reduced screen aspect ratio. It then posts a database
 * initialisation that, one second after it returns, fades the layout flipper to its next view. The
 * loader starts in onResume and stops in onPause. A second flipper holds the top view and the help
 * pages: the help button slides in a help list, list items push a page or open store-review and
 * purchase-restore dialogs, and back slides to the previous page or, on the top view, asks before
 * finishing.
 */
package jp.zalleno.android.mechastamp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import jp.zalleno.android.mechastamp.dao.DatabaseHelper;
import jp.zalleno.android.mechastamp.manager.DialogManager;
import jp.zalleno.android.mechastamp.view.HelpTopListView;
import jp.maru.mrd.IconCell;
import jp.maru.mrd.IconContent;
import jp.maru.mrd.IconHandler;
import jp.maru.mrd.IconLoader;

/**
 * Acts as the icon handler for identifiers 0 to 3 of its own loader; the callbacks only set a
 * flag.
 */
public class TopActivity extends ParentActivity implements IconHandler<Integer> {

	/**
	 * Created once per class and shared by every instance and flipper that uses them: the fade
	 * pair drives the startup switch, the first slide pair moves forward through help pages and
	 * the second pair moves back.
	 */
	private static final Animation sFadeOut = FadeAnimationHelper.fadeOutAnimation();
	private static final Animation sFadeIn = FadeAnimationHelper.fadeInAnimation();

	private static final TranslateAnimation sSlideOut = TranslateAnimationHelper.slideOutAnimation();
	private static final TranslateAnimation sSlideIn = TranslateAnimationHelper.slideInAnimation();

	private static final TranslateAnimation sSlideOut2 = TranslateAnimationHelper.slideOut2Animation();
	private static final TranslateAnimation sSlideIn2 = TranslateAnimationHelper.slideIn2Animation();

	/**
	 * Set to true by both the receive callback and the failure callback.
	 */
	private boolean mAdReceived;
	private IconLoader<Integer> myIconLoader;

	private Handler mHandler;
	private Runnable mRunnableInit;
	private Runnable mRunnableFadeIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.top_activity);

		// The null check keeps a loader that is already in place from being built and wired a
		// second time.
		if (myIconLoader == null) {
			myIconLoader = new IconLoader<Integer>("YOUR_ICON_MEDIA_CODE", this);

			IconCell myCell1 = (IconCell) findViewById(R.id.myCell1);
			IconCell myCell2 = (IconCell) findViewById(R.id.myCell2);
			IconCell myCell3 = (IconCell) findViewById(R.id.myCell3);
			IconCell myCell4 = (IconCell) findViewById(R.id.myCell4);

			myCell1.addToIconLoader(myIconLoader);
			myCell2.addToIconLoader(myIconLoader);
			myCell3.addToIconLoader(myIconLoader);
			myCell4.addToIconLoader(myIconLoader);

			float titleTextSize = getResources().getDimension(
					R.dimen.icon_ad_title_textsize);
			myCell1.setTitleTextSize(titleTextSize);
			myCell2.setTitleTextSize(titleTextSize);
			myCell3.setTitleTextSize(titleTextSize);
			myCell4.setTitleTextSize(titleTextSize);

			// Each identifier gets this activity as its handler, so every cell's result reaches
			// the callbacks near the end of the class.
			myIconLoader.putIconHandler(0, this);
			myIconLoader.putIconHandler(1, this);
			myIconLoader.putIconHandler(2, this);
			myIconLoader.putIconHandler(3, this);

			myIconLoader.setRefreshInterval(60);

		}

		// 画面解像度のアスペクト比を算出(試算方法、最大公約数を計算する方法)
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		int width = disp.getWidth();
		int height = disp.getHeight();

		// Reduces width:height by their gcd, e.g. 480x800 has gcd 160 and becomes 3x5, after which
		// gcd(3,5) is 1 and the loop ends; 1080x1920 reduces to 9x16 and 320x480 to 2x3.
		int gcd = gcd(width, height);
		while (gcd >= 2 && width % gcd == 0 && height % gcd == 0) {
			width = width / gcd;
			height = height / gcd;
			gcd = gcd(width, height);
		}
		// Only ratios other than 3:5, 9:16 and 2:3 switch the top image to CENTER_INSIDE, which
		// scales it down to fit whole; the listed ratios keep the scale type from the layout.
		if (!(width == 3 && height == 5)
				&& !(width == 9 && height == 16)
				&& !(width == 2 && height == 3)) {
			// TOP画像の中央配置のreductionaspectscaleに対応
			ImageView v = (ImageView) findViewById(R.id.image_top);
			v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}

		if (mHandler == null) {
			mHandler = new Handler();
		}

		// The init runnable reads mRunnableFadeIn when it runs, not when it is built; that field
		// is assigned below before mRunnableInit is posted, so the delayed post gets a real
		// runnable.
		if (mRunnableInit == null) {
			mRunnableInit = new Runnable() {

				@Override
				public void run() {

					// Runs on the main thread through the handler, so the fade-in is scheduled
					// only after the database call returns, and then waits a further 1000 ms.
					DatabaseHelper.initDataBase(getApplicationContext());

					// レイアウトを表示
					mHandler.postDelayed(mRunnableFadeIn, 1000);
				}
			};
		}

		if (mRunnableFadeIn == null) {
			mRunnableFadeIn = new Runnable() {

				@Override
				public void run() {

					// Moves the startup flipper to its next child with a 500 ms fade out and fade
					// in.
					ViewFlipper viewflipper = (ViewFlipper) findViewById(R.id.layoutswitcher);
					viewflipper.setOutAnimation(sFadeOut);
					viewflipper.setInAnimation(sFadeIn);
					viewflipper.showNext();
				}
			};
		}

		// 初期化処理 + FadeIn実行
		mHandler.post(mRunnableInit);
	}

	/**
	 * 画面解像度のアスペクト比計算用に追加
	 */
	public static int gcd(int m, int n) {
		// Euclid's algorithm on absolute values: for gcd(800, 480) the pair goes 800/480, 480/320,
		// 320/160, 160/0 and 160 is returned; gcd(0, n) returns |n| and gcd(0, 0) returns 0.
		int big = Math.max(Math.abs(m), Math.abs(n));
		int small = Math.min(Math.abs(m), Math.abs(n));
		while (small != 0) {
			int temp = small;
			small = big % small;
			big = temp;
		}
		return big;
	}

	@Override
	protected void loadView() {
		// 今は何も処理しない。
	}

	@Override
	protected void onResume() {

		super.onResume();

		if (myIconLoader != null) {
			// Loading runs only while the activity is in the foreground; onPause stops it again.
			myIconLoader.startLoading();
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		if (myIconLoader != null) {
			myIconLoader.stopLoading();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * スタンプ一覧画面に遷移
	 * 
	 * @param view
	 */
	public void onClickStampList(View view) {
		Intent intent = new Intent();
		intent.setClass(this, TabActivity.class);
		startActivity(intent);
		// Finishing takes this screen off the back stack, so back from the stamp list does not
		// return here.
		finish();
	}

	/**
	 * ヘルプ画面を表示
	 * 
	 * @param view
	 */
	public void onClickHelp(View view) {
		ViewFlipper viewflipper = (ViewFlipper) findViewById(R.id.webview_switcher);
		LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Because a root is passed, the help list is attached to the flipper and the flipper
		// itself is returned, so the tag and the lookup below act on the flipper.
		View v = inflate.inflate(R.layout.help_view_top, viewflipper);
		v.setTag("help_top");

		HelpTopListView helpTopListView = (HelpTopListView) v.findViewById(R.id.help_top_listview);
		OnClickHelpItemListener listener = new OnClickHelpItemListener(
				getApplicationContext(), viewflipper);
		// A new listener is bound on every call, each holding this same flipper.
		helpTopListView.setOnClickItemListener(listener);

		viewflipper.setOutAnimation(sSlideOut);
		viewflipper.setInAnimation(sSlideIn);
		// Waits 500 ms on the parent class's handler, then slides the help list in from the right.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				viewflipper.showNext();
			}
		}, 500);
	}

	private class OnClickHelpItemListener implements HelpTopListView.OnClickItemListener {
		private ViewFlipper mFlipper;
		private boolean mFlag = false;

		public OnClickHelpItemListener(Context context, ViewFlipper viewFlipper) {
			this.mFlipper = viewFlipper;
		}

		@Override
		public void onClick(HelpTopListView.HelpTopViewAdapter.ListItem item) {

			// Trims the flipper to its first two children before a page is added, e.g. with four
			// children removeViews(2, 2) leaves two, so only one detail page sits after them.
			if (mFlipper.getChildCount() >= 3) {
				mFlipper.removeViews(2, mFlipper.getChildCount() - 2);
			}
			LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			// Positions 0 to 3 add a page and fall through to the slide below. Positions 4 and 5
			// show a dialog and return, leaving the flipper as it is. Any other position still
			// slides to the next child without adding one.
			switch (item.position) {
			case 0:
				inflate.inflate(R.layout.help_view_howto, mFlipper);
				break;

			case 1:
				inflate.inflate(R.layout.help_view_favorite, mFlipper);
				break;

			case 2:
				inflate.inflate(R.layout.help_view_favorite_send, mFlipper);
				break;

			case 3:
				inflate.inflate(R.layout.help_view_history, mFlipper);
				break;

			// レビューを頼む
			case 4:
				DialogManager.showAlertDialog(TopActivity.this,
						"レビュー頂けますと幸いですm(__)m",
						"「欲しい！」スタンプのリクエストなどを待ってます！！",
						"レビューする",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Dialog callbacks run on the UI thread, where runOnUiThread runs
								// the Runnable at once.
								runOnUiThread(new Runnable() {
									// Intentを生成してGoogle Play(Android
									// Market)に遷移
									public void run() {
										// A market URI carrying this app's package name opens its
										// store listing.
										final Uri uri = Uri.parse("market://details?id="
												+ getPackageName());
										final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(intent);
									}
								});
							}
						}, getString(R.string.button_title_cancel), null);
				return;

			// 購入情報のリストアを実行する
			case 5:
				int currentapiVersion = android.os.Build.VERSION.SDK_INT;
				// Restore is offered only above API level 7, i.e. from API 8 on; older devices get
				// a message with a cancel button alone.
				if (currentapiVersion > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
					DialogManager.showAlertDialog(
							TopActivity.this,
							"購入情報のリストア",
							"購入情報の復元を行いますか?",
							"はい",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

									Intent intent = new Intent();
									intent.setClass(getApplicationContext(),
											PurchaseRestoreActivity.class);
									// Request code 9999 tags the result that the restore screen
									// returns.
									startActivityForResult(intent, 9999);
								}
							},
							getString(R.string.button_title_cancel),
							null);

				} else {
					DialogManager
							.showAlertDialog(TopActivity.this,
									null,
									"申し訳ございませんが、お使いの端末では復元を行うことができません。",
									"キャンセル", null, null, null);
				}

				return;

			default:
				break;
			}

			// Forward slide: the current page leaves to the left while the new one enters from the
			// right, each over 250 ms.
			mFlipper.setOutAnimation(sSlideOut);
			mFlipper.setInAnimation(sSlideIn);
			mFlipper.showNext();
		}
	}

	/**
	 * ヘルプ画面を一つ前の画面に戻します。
	 */
	@Override
	public void onClickBack(View view) {
		ViewFlipper viewflipper = (ViewFlipper) findViewById(R.id.webview_switcher);
		viewFlipperBack(viewflipper);
	}

	/**
	 * Looks the flipper up by id itself; the reverse pair slides the current page out to the right
	 * and the previous one in from the left.
	 */
	private void viewFlipperBack(ViewFlipper viewflipper) {
		viewflipper = (ViewFlipper) findViewById(R.id.webview_switcher);
		viewflipper.setOutAnimation(sSlideOut2);
		viewflipper.setInAnimation(sSlideIn2);
		viewflipper.showPrevious();
	}

	@Override
	public void onClickNext(View view) {
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean result = false;
		// Back is consumed in both branches: on the top view it asks before finishing, and on any
		// help page it slides one page back; other keys go to the parent's handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			ViewFlipper viewflipper = (ViewFlipper) findViewById(R.id.webview_switcher);
			// The showing view decides the branch: only the view with id top_view leads to the
			// exit prompt.
			if (viewflipper.getCurrentView().getId() == R.id.top_view) {

				DialogManager.showAlertDialog(this, "確認",
						"アプリを終了しますか?",
						"OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						},
						getString(R.string.button_title_cancel), null);

			} else {

				viewFlipperBack(viewflipper);
			}

			result = true;
		} else {

			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	@Override
	public void iconLoaderClearContent(IconLoader<Integer> loader, Integer identifier) {
	}

	@Override
	public void iconLoaderDidFailToLoad(IconLoader<Integer> loader, Integer identifier) {
		// Sets the same flag as success, so the flag records that the loader answered for this
		// identifier, whether or not an icon arrived.
		mAdReceived = true;
	}

	@Override
	public void iconLoaderDidReceiveContent(IconLoader<Integer> loader, Integer identifier,
			IconContent content) {
		mAdReceived = true;
	}

	private static class FadeAnimationHelper {

		public static Animation fadeOutAnimation() {
			// Alpha goes from 1 to 0 over 500 ms, speeding up toward the end.
			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setDuration(500);
			fadeOut.setInterpolator(new AccelerateInterpolator());
			return fadeOut;
		}

		public static Animation fadeInAnimation() {
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(500);
			fadeIn.setInterpolator(new AccelerateInterpolator());
			return fadeIn;
		}
	}

	private static class TranslateAnimationHelper {

		public static TranslateAnimation slideInAnimation() {
			// RELATIVE_TO_SELF values are fractions of the view's own size: X from 1.0 to 0.0
			// brings the view in from one full width to the right over 250 ms, while Y stays 0.
			TranslateAnimation slideInL = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			slideInL.setDuration(250);
			return slideInL;
		}

		public static TranslateAnimation slideOutAnimation() {
			// X from 0.0 to -1.0 moves the view one full width out to the left.
			TranslateAnimation slideOutL = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			slideOutL.setDuration(250);
			return slideOutL;
		}

		public static TranslateAnimation slideIn2Animation() {
			// Mirror of slideIn: the view enters from one width to the left and is used when going
			// back.
			TranslateAnimation slideInR = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			slideInR.setDuration(250);
			return slideInR;
		}

		public static TranslateAnimation slideOut2Animation() {

			// Mirror of slideOut: the view leaves one width to the right.
			TranslateAnimation slideOutR = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			slideOutR.setDuration(250);
			return slideOutR;
		}

	}
}
