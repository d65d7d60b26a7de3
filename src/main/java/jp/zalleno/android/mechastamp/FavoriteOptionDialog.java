/*
 * An action sheet for one favorite stamp: it previews the stamp and offers to send it to another
 * app or cancel. Attaching the window starts a TaskManager job that decodes the stamp at half the
 * display width and puts the bitmap in the preview. The bitmap is recycled before a new decode and
 * on detach. The send button dismisses the sheet and copies the stamp to the SD card. It then
 * finds or creates the copy's MediaStore image row, opens a share chooser for the resulting
 * content URI and records the stamp in history.
 */
package jp.zalleno.android.mechastamp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

import jp.zalleno.android.mechastamp.entity.History;
import jp.zalleno.android.mechastamp.entity.Stamp;
import jp.zalleno.android.mechastamp.manager.BitmapDecodeManager;
import jp.zalleno.android.mechastamp.manager.HistoryManager;
import jp.zalleno.android.mechastamp.manager.SDManager;
import jp.zalleno.android.mechastamp.manager.TaskManager;

/**
 * favoriteスタンプオプションダイアログ
 *
 */
public class FavoriteOptionDialog extends ActionSheetDialog {

	/**
	 * The stamp shown and sent. It is set by show or setStamp, and both the preview and the send
	 * job read it.
	 */
	protected Stamp mStamp;
	/**
	 * The decoded preview bitmap; this dialog owns it and recycles it.
	 */
	private Bitmap mBitmap;

	/**
	 * コンストラクタ
	 *
	 * @param context Context
	 */
	public FavoriteOptionDialog(Context context) {
		super(context);
		if (context instanceof Activity) {
			// The owner activity is set only for Activity contexts. TaskManager and the chooser
			// launch both go through it, so an Activity context is expected.
			setOwnerActivity((Activity) context);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.favorite_option_view);

        ((Button)findViewById(R.id.button_open_other_app)).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                    	// ダイアログ非表示
                    	dismiss();

            	    	// The sheet is dismissed first, and the job then runs from the owner
            	    	// activity, not from the dialog.
            	    	TaskManager taskManager = TaskManager.getInstance(getOwnerActivity());
            	    	taskManager.addTask(new TaskManager.Task() {

    						@Override
    						public void run(TaskManager taskManager) {
    	            	    	// 選択されたスタンプをSDカードにコピー
    	            	        File file = new File(mStamp.path);
    	            	        String outSDPath;

    	            	    	try {
    									// Throws when the SD card is unmounted, which leads to
    									// result 3, and may return null, which leads to result 2.
    									outSDPath = SDManager.copyToSD(getContext(), file.getPath(), file.getName());
    								} catch (SDManager.UnMountException e) {
	        	                		taskManager.setResultCode(3);
	        	                		taskManager.finish();
	        	                		return;
    								}

    	            	        File outSDFile = outSDPath == null ? null : new File(outSDPath);

    	            	        // Only an existing regular file is looked up or added; otherwise
    	            	        // no uri value is stored.
    	            	        if(outSDFile != null && outSDFile.exists() && outSDFile.isFile()) {
    	            	            ContentResolver cr = getContext().getContentResolver();

    	            	            // ContentsResolverにファイルが存在するか検索
    	            	            Cursor c = cr.query(Images.Media.EXTERNAL_CONTENT_URI,new String[] {
    	            	                    Images.ImageColumns._ID},
    	            	                    Images.ImageColumns.DATA + "=?",
    	            	                    new String[] { outSDPath},
    	            	                    null);
    	            	            // The query matches the DATA column against the copied path. A
    	            	            // cursor already after its last row means no entry exists yet.
    	            	            c.moveToFirst();

    	            	            // ContentsResolverにファイルが存在しているか
    	            	            String entryId = null;
    	            	            if (!c.isAfterLast())
    	            	            	entryId = c.getString(c.getColumnIndex(Images.ImageColumns._ID));
    	            	            c.close();

    								Uri uri;
    	            	            // With no row yet, one is inserted so other apps can read the
    	            	            // copy through a content URI.
    	            	            if (entryId == null) {
    	            	                // ContentsResolverにファイルが存在しない場合、追加する
    	            	                ContentValues values = new ContentValues();
    	            	                values.put(Images.ImageColumns.MIME_TYPE, "image/png");
    	            	            	values.put(Images.ImageColumns.TITLE, outSDFile.getName());
    	            	            	values.put(Images.ImageColumns.DISPLAY_NAME, outSDFile.getName());
    	            	            	values.put(Images.ImageColumns.DATA, outSDPath);
    	            	                values.put(Images.ImageColumns.SIZE, outSDFile.length());
    	            	                values.put(Images.ImageColumns.DESCRIPTION, outSDFile.getName());
    	            	                // MediaStore keeps the modification time in seconds, so
    	            	                // milliseconds are divided by 1000; for example, 12345 ms
    	            	                // becomes 12 s.
    	            	                values.put(Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis()/1000);
    	            	                uri = getContext().getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI,values);
    	            	            } else {
    	            	                // 保存された情報のIDを使いContentResolverに登録されたファイルにUri作成
    	            	                uri = Uri.parse(Images.Media.EXTERNAL_CONTENT_URI + "/" + entryId);
    	            	            }

    	            	            // Both branches give a URI under EXTERNAL_CONTENT_URI; for
    	            	            // example, an existing row with id 42 gives that URI followed
    	            	            // by /42.
    	            	            taskManager.putReturnValue("uri", uri);
    	            	        }

    	            	    	// A null path selects result 2. Otherwise both paths are stored
    	            	    	// and result 1 is chosen.
    	            	    	if(outSDPath == null) {
    	                			taskManager.setResultCode(2);
    	                		}
    	                		else {
        	            	    	taskManager.putReturnValue("inPath", mStamp.path);
        	            	    	taskManager.putReturnValue("outPath", outSDPath);

	            	    	    	taskManager.setResultCode(1);
    	                		}

    						}

    	            	});
    	            	taskManager.setResult(1, new TaskManager.Task() {

    						@Override
    						public void run(TaskManager taskManager) {
        	            		Uri uri = (Uri)taskManager.getReturnValue("uri");

        	                	// スタンプを他のアプリケーションで送信する機能
        	                	Intent i = new Intent(Intent.ACTION_SEND);
        	                	i.setType("image/png");
        	                	i.putExtra(Intent.EXTRA_STREAM, uri);
        	                	// Grants the receiving app read access to the content URI.
        	                	i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        	                	// NEW_TASK together with MULTIPLE_TASK opens the chosen target in
        	                	// its own new task.
        	                	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	                	i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        	                    Intent chooserIntent = Intent.createChooser(i, getContext().getString(R.string.button_title_open_other_app));
        	                    // If no app can handle the share, the exception is ignored, and
        	                    // the history entry below is recorded either way.
        	                    try {
        	                        getOwnerActivity().startActivityForResult(chooserIntent, 9999);
        	                    } catch (ActivityNotFoundException ex) {
        	                    }

    	                		// registToHistory画像
	    	            	    History history = new History();
	    	            	    // History is keyed on the original favorite path, not the SD copy.
	    	            	    history.path = taskManager.getReturnString("inPath");
								HistoryManager historyManager = HistoryManager.getInstance(getContext());
	    	            	    historyManager.registToHistory(history);
    						}

    	            	});
    	            	taskManager.setResult(2, new TaskManager.Task() {

    						@Override
    						public void run(TaskManager taskManager) {
    	                		// With no output path, the dialog is dismissed again and nothing
    	                		// is shared.
    	                		dismiss();
    						}

    	            	});
    	            	taskManager.setResult(3, new TaskManager.Task() {

    						@Override
    						public void run(TaskManager taskManager) {
    	                		// Shows the unmounted-storage alert over the owner activity.
    	                		SDManager.showAlertIfSDCardUnMounted(getOwnerActivity());
    						}

    	            	});
    	            	taskManager.commit();
    	            	taskManager.setIsShowProgressDialog(true);
    	            	// Unlike the preview load, this job shows a progress dialog while it runs.
    	            	taskManager.execute(getContext().getString(R.string.message_save));

                    }

                }
        );

        ((Button)findViewById(R.id.button_cancel)).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                    	dismiss();
                    }

                }
        );

	}

	public void show(Stamp selectedStamp) {
		super.show();

		// The stamp is stored after super.show(); setStamp lets a caller store it without showing
		// the dialog.
		mStamp = selectedStamp;

	}

	public void setStamp(Stamp selectedStamp) {
		mStamp = selectedStamp;
	}

    @Override
    public void onAttachedToWindow () {
    	super.onAttachedToWindow();

    	// The preview is cleared first so a previous stamp isn't shown while the new one decodes.
    	ImageView stampImage = ((ImageView)findViewById(R.id.stamp_image));

    	// 表示中の画像を消す
    	stampImage.setImageBitmap(null);

    	final TaskManager taskManager = TaskManager.getInstance(getOwnerActivity());
    	// The path is handed to the task through TaskManager's args, not read from mStamp inside
    	// the task.
    	taskManager.putArg("path", mStamp.path);
    	taskManager.addTask(new TaskManager.Task() {

			@Override
			public void run(TaskManager taskManager) {
				String path = taskManager.getArg("path").toString();

    	    	// スタンプイメージをbitmapに変換
    	        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
    	        Display disp = wm.getDefaultDisplay();
    	        // The target edge is half the display width by integer division; for example, 1080
    	        // px gives 540 and 721 gives 360.
    	        int oneCellSize = disp.getWidth() / 2;

    	        // Releases the previous decode before replacing it.
    	        if (mBitmap != null && !mBitmap.isRecycled()) {
    	        	mBitmap.recycle();
    	        	mBitmap = null;
    	        }

    	        mBitmap = BitmapDecodeManager.decodeBitmap(
        	        		getContext(),
        	        		path,
        	        		oneCellSize,
        	        		oneCellSize);

    	        taskManager.setResultCode(1);
    	        taskManager.putReturnValue("bitmap", mBitmap);
			}

    	});
    	taskManager.setResult(1, new TaskManager.Task() {

			@Override
			public void run(TaskManager taskManager) {
    	        Bitmap bitmap = (Bitmap)taskManager.getReturnValue("bitmap");
    	        ImageView stampImage = (ImageView)findViewById(R.id.stamp_image);
    	        stampImage.setImageBitmap(bitmap);
			}

    	});
    	taskManager.commit();
    	// No progress dialog is shown for the preview load; the image appears when the result 1
    	// handler runs.
    	taskManager.setIsShowProgressDialog(false);
    	taskManager.execute();

    }

    @Override
    public void onDetachedFromWindow () {
    	super.onDetachedFromWindow();
    	// Frees the preview bitmap once the window is gone; the next attach decodes it again.
    	if (mBitmap != null && !mBitmap.isRecycled()) {
        	mBitmap.recycle();
        	mBitmap = null;
        }
    }

}
