/*
 * Gives scripts several key-value stores: a copy of the launch intent's extras, a
 * shared-preferences file, two handles on one configuration file opened in different modes, and a
 * provider-backed store. Each handle is created lazily on first use and cached in a field; the
 * preferences handle lives in a static shared by every instance. Puts, removes and clears on the
 * flash stores are staged in an editor and written only when it is committed. The provider store
 * mirrors writes into shared preferences according to WaeActivity.dbMode. destory drops the cached
 * handles so the next call reopens them.
 */
package com.prisavo.wae.jsobject.DATA;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.prisavo.tools.data.PropertyContentProviderUtil;
import com.prisavo.tools.file.InnerFlashSharedPeference;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.WaeWebView;

public class Parameters extends WaePersistentJsObject {

	public final static String SP_TAG = "JS_CONFIG";
	public final static String CONFIGURATION_FILE_NAME = "TALMEFEN_CONFIGURATION";

	/**
	 * Static cache filled by getJsSharedPreferences and reset to null by destory.
	 */
	private static SharedPreferences jsConfig_SP = null;
	private InnerFlashSharedPeference innerPrivateFlashSharedPeference=null;
	private InnerFlashSharedPeference innerSharedFlashSharedPeference=null;

	public Parameters() {
		super();
	}

	public Parameters(WaeWebView _view) {
		super(_view);
	}

	@Override
	protected void init() {
		InnerFlashSharedPeference.close();
	}

	private SharedPreferences getJsSharedPreferences(Context c) {
		
		if (jsConfig_SP == null) {
			// MODE_MULTI_PROCESS makes the system re-check the file on disk for changes made by
			// other processes.
			jsConfig_SP = c.getSharedPreferences(SP_TAG, Context.MODE_MULTI_PROCESS);
		}
		return jsConfig_SP;
	}

	private InnerFlashSharedPeference getInnerPrivateFlashSharedPeference() {
		if(innerPrivateFlashSharedPeference==null){
			// Both lazy getters open the same file name. This one asks for world-readable mode
			// only, while the shared getter below adds world-writeable.
			innerPrivateFlashSharedPeference = InnerFlashSharedPeference.getInnerFlashSharedPeference(view.activity, CONFIGURATION_FILE_NAME
					, Context.MODE_WORLD_READABLE);
		}
		return innerPrivateFlashSharedPeference;
	}

	private InnerFlashSharedPeference getInnerSharedFlashSharedPeference() {
		if(innerSharedFlashSharedPeference==null){
			innerSharedFlashSharedPeference = InnerFlashSharedPeference.getInnerFlashSharedPeference(view.activity, CONFIGURATION_FILE_NAME
					, Context.MODE_WORLD_READABLE|Context.MODE_WORLD_WRITEABLE);
		}
		return innerSharedFlashSharedPeference;
	}

	//---------------------------------------
	Bundle params=null;
	/**
	 * Copies the launch intent's extras once, so later remove and clear change only this copy and
	 * never the intent. If the activity has no intent, the first call returns false but leaves an
	 * empty Bundle behind. Every later call then returns true, and reads come back empty.
	 */
	boolean init_params(){
		if(params==null){
			params=new Bundle();
			Intent in=view.activity.getIntent();
			if(in==null)
				return false;
			Bundle bundle=in.getExtras();
			if(bundle!=null)
				params.putAll(bundle);
		}
		return true;
	}
	@JavascriptInterface
	public String getData(){
		// Returns the intent's data URI as a string, or null when the intent carries none.
		return view.activity.getIntent().getDataString();
	}
	@JavascriptInterface
	public String getType() {
		return view.activity.getIntent().getType();
	}

	@JavascriptInterface
	public String get(String name) {
		return get(name, "");
	}

	@JavascriptInterface
	public String get(String name, String default_value) {
		if (init_params()) {
			// Any extra type is returned through toString, e.g. an int extra 5 comes back as "5".
			// A missing key or a null value gives default_value.
			Object v = params.get(name);
			if (v != null)
				return v.toString();
		}
		return default_value;
	}

	@JavascriptInterface
	public void remove(String name) {
		if (init_params()) params.remove(name);
	}
	
	@JavascriptInterface
	public void clear() {
		if (init_params()) params.clear();
	}

	@JavascriptInterface
	public String getPersistence(String name) {
		// With no activity this read returns "" without touching preferences.
		if(view.activity==null)return "";
		SharedPreferences sp = getJsSharedPreferences(view.activity);
        return sp.getString(name, "");
	}
	
	@JavascriptInterface
	public String getPersistence(String name, String default_value) {
		SharedPreferences sp = getJsSharedPreferences(view.activity);
        return sp.getString(name, default_value);
	}
	
	@JavascriptInterface
	public void addPersistence(String name, String value) {
		SharedPreferences sp = getJsSharedPreferences(view.activity);
		// commit writes synchronously, so the value is stored before the call returns.
		sp.edit().putString(name, value).commit();
	}
	
	@JavascriptInterface
	public void removePersistence(String name) {
		SharedPreferences sp = getJsSharedPreferences(view.activity);
		sp.edit().remove(name).commit();
	}
	
	@JavascriptInterface
	public void clearPersistence() {
		SharedPreferences sp = getJsSharedPreferences(view.activity);
		sp.edit().clear().commit();
	}

	@JavascriptInterface
	public void addPrivateInnerFlashPersistence(String name, String value) {
		InnerFlashSharedPeference innerflashsp = getInnerPrivateFlashSharedPeference();
		// Only stages the value in the editor. It is written when that editor is committed by
		// commitPrivateInnerFlashPersistence or a WithAutoCommit call, and that commit also writes
		// any earlier staged changes.
		innerflashsp.editor.putString(name, value);
	}
	
	@JavascriptInterface
	public void addPrivateInnerFlashPersistenceWithAutoCommit(String name, String value) {
		InnerFlashSharedPeference innerflashsp = getInnerPrivateFlashSharedPeference();
		innerflashsp.editor.putString(name, value).commit();
	}
	
	@JavascriptInterface
	public String getPrivateInnerFlashPersistence(String name) {
		return getPrivateInnerFlashPersistence(name, "");
	}
	
	@JavascriptInterface
	public String getPrivateInnerFlashPersistence(String name, String default_value) {
		InnerFlashSharedPeference innerflashsp = getInnerPrivateFlashSharedPeference();
        return innerflashsp.getString(name, default_value);
	}

	@JavascriptInterface
	public void removePrivateInnerFlashPersistence(String name) {
		InnerFlashSharedPeference innerflashsp = getInnerPrivateFlashSharedPeference();
		innerflashsp.editor.remove(name);
	}
	
	@JavascriptInterface
	public void clearPrivateInnerFlashPersistence() {
		InnerFlashSharedPeference innerflashsp =getInnerPrivateFlashSharedPeference();
        // The clear is staged like the puts; nothing is erased until a commit.
        innerflashsp.editor.clear();
	}
	
	@JavascriptInterface
	public void commitPrivateInnerFlashPersistence() {
		InnerFlashSharedPeference innerflashsp =getInnerPrivateFlashSharedPeference();
        innerflashsp.editor.commit();
	}

	@JavascriptInterface
	public void letSharedInnerFlashPersistenceCanbeWritedEveryone() {
		// Replaces the cached shared handle unconditionally, whereas
		// getInnerSharedFlashSharedPeference opens one only when none is cached.
		innerSharedFlashSharedPeference=InnerFlashSharedPeference.getInnerFlashSharedPeference(view.activity, CONFIGURATION_FILE_NAME
				,Context.MODE_WORLD_READABLE|Context.MODE_WORLD_WRITEABLE);
	}

	@JavascriptInterface
	public void addSharedInnerFlashPersistence(String name, String value) {
		InnerFlashSharedPeference innerflashsp = getInnerSharedFlashSharedPeference();
		innerflashsp.editor.putString(name, value);
	}
	
	@JavascriptInterface
	public void addSharedInnerFlashPersistenceWithAutoCommit(String name, String value) {
		InnerFlashSharedPeference innerflashsp = getInnerSharedFlashSharedPeference();
		innerflashsp.editor.putString(name, value).commit();
	}
	
	@JavascriptInterface
	public String getSharedInnerFlashPersistence(String name) {
		return getSharedInnerFlashPersistence(name, "");
	}
	
	@JavascriptInterface
	public String getSharedInnerFlashPersistence(String name, String default_value) {
		InnerFlashSharedPeference innerflashsp = getInnerSharedFlashSharedPeference();
        return innerflashsp.getString(name, default_value);
	}

	@JavascriptInterface
	public void removeSharedInnerFlashPersistence(String name) {
		InnerFlashSharedPeference innerflashsp = getInnerSharedFlashSharedPeference();
		innerflashsp.editor.remove(name);
	}
	
	@JavascriptInterface
	public void clearSharedInnerFlashPersistence() {
		InnerFlashSharedPeference innerflashsp = getInnerSharedFlashSharedPeference();
        innerflashsp.editor.clear();
	}
	
	@JavascriptInterface
	public void commitSharedInnerFlashPersistence() {
		InnerFlashSharedPeference innerflashsp = getInnerSharedFlashSharedPeference();
        innerflashsp.editor.commit();
	}

	/**
	 * PropertyContentProviderUtil 作用类似于 SharedPreferences，数据通过 ContentProvider 保存。
	 * 根据 WaeActivity.dbMode 同时或单独使用 SharedPreferences。
	 */
	private PropertyContentProviderUtil getPropertyContentProviderUtil() {
		return PropertyContentProviderUtil.getPropertyContentProviderUtil(view.activity);
	}

	@JavascriptInterface
	public void addContentProviderPersistenceWithAutoCommit(String name, String value) {
		// dbMode 1 writes to both stores, 2 writes only to shared preferences, and any other value
		// writes only to the provider. For example, with dbMode 0 this branch is skipped and only
		// putString runs.
		if(WaeActivity.dbMode == 1 || WaeActivity.dbMode == 2) {
			addPersistence(name, value);
		}
		if(WaeActivity.dbMode != 2) {
			try {
				// Provider failures are printed and swallowed, so a write in mode 1 can land in
				// preferences alone.
				getPropertyContentProviderUtil().putString(name, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	@JavascriptInterface
	public String getContentProviderPersistence(String name) {
		String result="";
		// Modes 1 and 2 read preferences first and a non-empty hit wins, so in mode 1 the provider
		// is consulted only when preferences hold nothing for the key.
		if(WaeActivity.dbMode == 1 || WaeActivity.dbMode == 2) {
			result = getPersistence(name);
			if (result != null && result.length() > 0)
				return result;
		}
		// Mode 2 never reads the provider.
		if(WaeActivity.dbMode == 2) return "";
		try {
			result = getPropertyContentProviderUtil().getString(name);
			if(result!=null && !result.isEmpty())
				return result;
		} catch (Exception e) {}
		// Provider errors and empty or null provider values all end here as "".
		return "";
	}

	@JavascriptInterface
	public String getContentProviderPersistence(String name, String default_value) {
		String result;
		result = getContentProviderPersistence(name);
		// An empty stored value counts as missing, so a key saved as "" returns default_value.
		if(result==null || result.length() <=0)
			result=default_value;
		return result;
	}

	@JavascriptInterface
	public void removeContentProviderPersistenceWithAutoCommit(String name) {
		// Unlike the add path, remove and clear touch both stores whatever dbMode is.
		removePersistence(name);
		getPropertyContentProviderUtil().remove(name);
	}

	@JavascriptInterface
	public void clearContentProviderPersistenceWithAutoCommit() {
		clearPersistence();
		getPropertyContentProviderUtil().clear();
	}

	@Override
	public void destory(){
		// Dropping the cached handles makes the lazy getters reopen them if this object is used
		// again. jsConfig_SP is static, so resetting it also drops the handle other instances
		// share.
		innerPrivateFlashSharedPeference=null;
		innerSharedFlashSharedPeference=null;
		InnerFlashSharedPeference.close();
		getPropertyContentProviderUtil().close();
		if(jsConfig_SP!=null)
			jsConfig_SP=null;	
		super.destory();
	}
}
