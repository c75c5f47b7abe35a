/*
 * Opens a full-screen web view for a URL taken from the Intent, after applying an optional theme
 * and orientation from extras, and scales the page as if it were laid out for a 1920-pixel-wide
 * screen.
 */
package com.prisavo.wae.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeDialog;
import com.prisavo.wae.WaeWebView;

/**
 * 子模块
 */
public class WindowActivity extends WaeActivity{
	public static final String THEME = "THEME";//theme
	public static final String ORIENTATION= "ORIENTATION";//屏幕方向 (如:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE 等Android方向信息)
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Integer.MIN_VALUE means the extra was not given; the theme is set before super.onCreate
		// so it applies to the views created there.
		int theme = intent.getIntExtra(THEME, Integer.MIN_VALUE);
		if(theme != Integer.MIN_VALUE)
			setTheme(theme);
        super.onCreate(savedInstanceState);

        int requestedOrientation = intent.getIntExtra(ORIENTATION, Integer.MIN_VALUE);
        if(requestedOrientation != Integer.MIN_VALUE)
        	setRequestedOrientation(requestedOrientation);

		LinearLayout l=new LinearLayout(this);
		l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		
		//通过Intent设定webview的初始url  
		//注:这里的url的获取方式 建议一般在该类中 写一个初始化自身url的静态方法供其他地方调用 (这里直接使用了Intent传值)
		String url = intent.getStringExtra("url");
		// The url extra wins; the Intent data string is the fallback.
		if(url==null||url.length()==0)
			url = intent.getDataString();
		if(url!=null&&url.length()!=0) {
			WaeWebView v = startWebView(l,l,url);
			v.getSettings().setUseWideViewPort(true);
			DisplayMetrics dm=new DisplayMetrics();
			v.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Percent scale that fits 1920 page pixels to the screen width, e.g. a 1080-pixel-wide
			// screen gives 108000/1920 = 56.
			v.setInitialScale((dm.widthPixels*100)/1920);
			v.hookJsKey();
		}
		else
			WaeDialog.alert(this, "", "No Valid Data!", null);
    }
	
	@Override
		public void onBackPressed() {
		if(views!=null&&views.size()>0)//建议加上
		for(View v:views){
			if(v instanceof WaeWebView){ 
				WaeWebView w=((WaeWebView) v);
				Log.d("webview", "GoBack ");
				w.loadData("", "text/html", "utf-8");
			}				
		}
		this.finish();
	}
}
