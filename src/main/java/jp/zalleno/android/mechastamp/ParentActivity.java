/*
 * Base activity shared by the app's screens: it hides the title bar, initialises the database on
 * create, routes the hardware back key to the subclass's onClickBack, and reloads a screen on
 * resume when RefreshManager has flagged it by class name. Subclasses supply loadView, onClickNext
 * and onClickBack, and get a lazily created Handler, an inflate helper and a LayoutParams builder.
 */
package jp.zalleno.android.mechastamp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.zalleno.android.mechastamp.dao.DatabaseHelper;
import jp.zalleno.android.mechastamp.manager.RefreshManager;

abstract public class ParentActivity extends Activity{
	
	/** ハンドラ */
	private Handler mHandler;
	/** レイアウトを生成します。 */
	private LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// タイトルを非表示にします。
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// DBの初期化
		DatabaseHelper.initDataBase(getApplicationContext());
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// 戻るキーが押されたときに戻るを実行
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// onClickBack receives a null view here, and the key event still goes on to the
			// default handling afterwards.
			this.onClickBack(null);
		}
		return super.onKeyUp(keyCode, event);
	}

	/** デフォルトの画面を読み込みます。 */ 
	protected abstract void loadView();
	/** 次へボタンが押された時に呼ばれます。 */
	abstract public void onClickNext(View view);
	/** 戻るボタンが押された時に呼ばれます。 */
	abstract public void onClickBack(View view);
	
	protected Handler getHandler(){
		if(this.mHandler == null){
			this.mHandler = new Handler();
		}
		return this.mHandler;
	}
	
	/**
     * resourceで指定されたxmlからインスタンスを生成します。
     */
    protected View inflate(int resource, ViewGroup root, boolean attachToRoot) {
    	View view = null;
 	
   	if(this.mInflater == null){
   		this.mInflater = (LayoutInflater)this.getSystemService(
   			Context.LAYOUT_INFLATER_SERVICE); 		
   		}
   	try{
   		// A missing layout resource yields null instead of an exception, so callers must check the
   		// result.
   		view = this.mInflater.inflate(resource, root, attachToRoot);    
   	}catch(Resources.NotFoundException e){
   	}
   	return view;
   }
    
   /**
    * 横幅と高さを元にLayoutParamsを生成します。
    */
   protected Object makeLayoutParams(Class<?> parentType,
   int width, int height, int weight){
	   ViewGroup.MarginLayoutParams l = null;
	   // A width or height of 0 means FILL_PARENT, so makeLayoutParams(LinearLayout.class, 0, 120,
	   // 1) fills the width at 120 px tall with weight 1; weight is ignored for FrameLayout, and
	   // any other parent type returns null.
	   if(parentType == LinearLayout.class){
		   l = new LinearLayout.LayoutParams(
			  (width == 0)?LinearLayout.LayoutParams.FILL_PARENT:width,
			  (height == 0)?LinearLayout.LayoutParams.FILL_PARENT:height);
		   ((LinearLayout.LayoutParams)l).weight = weight;
		   
	   }else if(parentType == FrameLayout.class){
		   l = new FrameLayout.LayoutParams(
		      (width == 0)?FrameLayout.LayoutParams.FILL_PARENT:width,
			  (height == 0)?FrameLayout.LayoutParams.FILL_PARENT:height);
	   }
	   return l;
   }
   
   @Override
   protected void onResume() {
	   	super.onResume();

		String name = this.getClass().getCanonicalName();

		// この画面の再表示が要求されていれば再表示。
		if(RefreshManager.isRefresh(this.getApplicationContext(),name)){
			this.loadView();
			RefreshManager.remove(this.getApplicationContext(), name);
		}
   }
   
   @Override
   protected void onDestroy() {
	   	super.onDestroy();
	   	String name = this.getClass().getCanonicalName();
	   	// Dropping the flag on destroy keeps a leftover request from reloading a later instance of
	   	// the same screen.
	   	RefreshManager.remove(this.getApplicationContext(), name);
   }    
}
