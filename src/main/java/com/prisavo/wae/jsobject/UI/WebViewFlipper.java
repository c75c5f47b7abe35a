package com.prisavo.wae.jsobject.UI;

import android.content.Intent;
import android.util.Log;

import com.prisavo.wae.WaeSingletonJsObject;
import com.prisavo.wae.WaeWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class WebViewFlipper extends WaeSingletonJsObject {

    /**
     * State is static, so every flipper instance shares one URL list and current index.
     */
    private static ArrayList<String> mUrls = null;
    private static int mCurIndex = 0;
    private static int mCurWebViewIndex = 0;                          //用来标记当前页面的webviewindex
    /**
     * Keyed by the web view's hash code so each page keeps its own flipper object; a later object
     * for the same view replaces the earlier one, and destory() removes it.
     */
    private static HashMap<Integer,WaeSingletonJsObject> webviewFlipperObjects=new HashMap<Integer,WaeSingletonJsObject>(3);
    //由于不同的页面会有不同的Object所以这里用hashcode作为key来区分。
	@Override
	protected void init() {

	}

    @Override
    protected void setWebView(WaeWebView v) {
        super.setWebView(v);
        try{
        	webviewFlipperObjects.put(view.hashCode(), this);
        }catch(Exception ex){ex.printStackTrace();} 
    }

    @Override
    public void destory() {
        webviewFlipperObjects.values().remove(this);
        super.destory();
    }
	public boolean isInited(){
		return mUrls !=null;
	}
	/**
	 * Succeeds only while no list exists; once add() has created the list, this returns false.
	 */
	public  boolean init(String[] urls) {
		if( mUrls !=null)
		{
			Log.w("wae", "this function can only call one times");
			return false;
		}
		else
		{
			 mUrls = new ArrayList<String>(urls.length);
			 mUrls.addAll(Arrays.asList(urls));
			 return true;
		}
	}
	
	/**
	 * 添加URL到Flipper
	 * @param index
	 * @param url
	 * @return 当前URL插入后的新位置
	 */
	public  int add(int index, String url) {
		if ( mUrls == null ) {
			 mUrls= new ArrayList<String>(5);
			 mUrls.add(url);
			 index = 0;
		 }else
		{
			// -1 appends; any other index is passed to ArrayList.add and throws if it is outside
			// 0..size.
			if(index==-1)
			{
				 mUrls.add(url);
				index =  mUrls.size()-1;
			}else
			 mUrls.add(index, url);
		}
		return index;
	}
	
	/**
	 * 添加URL到Flipper尾部
	 * @param url
	 * @return 当前URL插入后的新位置
	 */
	public int add(String url) {
		return add(-1, url);
	}
	
	/**
	 * 移除指定URL
	 * @param index
	 * @return 被移除的URL
	 */
	public  String remove(int index) {
		String url="";
		// Out-of-range or uninitialised cases return an empty string, not null.
		if (mUrls ==null ||  mUrls.size() <= index || index < 0) {
			Log.w("wae", "index is out of border ");
			return url;
		}
		url =  mUrls.remove(index);
		return url;
	}
	
	/**
	 * 当前Flipper显示下一页
	 */
	public  void showNext() {
        // Navigation is delegated by broadcast; whichever receiver handles it changes the page,
        // this object does not.
        Intent mIntent=new Intent("com.talmefen.action.flipper.showNext");
        mIntent.putExtra("act","next");
        view.activity.sendBroadcast(mIntent);
	}
	
	/**
	 * 当前Flipper显示上一页
	 */
	public  void showPrevious() {
        Intent mIntent=new Intent("com.talmefen.action.flipper.showPrevious");
        mIntent.putExtra("act","previous");
        view.activity.sendBroadcast(mIntent);
	}
	
	/**
	 * 当前Flipper显示的页面索引
	 * @return 当前页面索引
	 */
	public  int getCurIndex() {
		return  mCurIndex;
	}
	
	/**
	 * Flipper中URL的个数
	 * @return URL的个数
	 */
	public  int count() {
		return (mUrls ==null)?0:mUrls.size();
	}
	
	/**
	 * 显示指定索引的页面
	 * @param index 显示页面的索引
	 */
	public  void show(int index,boolean useAnimation) {
		 {
	        // useAnimation is not put in the intent; only the index is sent.
	        Intent mIntent=new Intent("com.talmefen.action.flipper.show");
	        mIntent.putExtra("index",index);
	        view.activity.sendBroadcast(mIntent);
		 }
	}
	
}
