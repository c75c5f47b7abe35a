/*
 * Keeps DataParams key/value pairs through GlobalDataParamsDAO behind a lazily created shared
 * instance. getString returns the value field of the record found for a key. putString saves
 * single or bulk records, while remove and clear delete them. close releases the DAO and the
 * instance, and the next getter call rebuilds them. Methods called on a released instance log an
 * error and return null or 0.
 */
package com.prisavo.tools.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.prisavo.db.dao.GlobalDataParamsDAO;
import com.prisavo.db.domain.DataParams;

import java.util.List;

public class PropertyContentProviderUtil {
	/**
	 * Set on the first getter call and cleared by close.
	 */
	private static PropertyContentProviderUtil mPropertyContentProviderUtil = null;

	private GlobalDataParamsDAO globalDataParamsDAO;

	/**
	 * Unlike the device-info wrapper, the constructor does no record-count check.
	 */
	private PropertyContentProviderUtil(Context context) {
		super();

		globalDataParamsDAO = null;

		globalDataParamsDAO = GlobalDataParamsDAO
				.getGlobalDataParamsDAO(context);
	}

	/**
	 * Only the first call's Context is used; later calls return the cached instance unchanged.
	 */
	public static PropertyContentProviderUtil getPropertyContentProviderUtil(
			Context context) {
		if (null == mPropertyContentProviderUtil) {
			mPropertyContentProviderUtil = new PropertyContentProviderUtil(
					context);
		}

		return mPropertyContentProviderUtil;
	}

	/**
	 * Returns null both after close and when no record exists for the key.
	 */
	public String getString(String key) {
		String value = null;

		if (null == globalDataParamsDAO) {
			Log.e("wae",
					"PropertyContentProviderUtil globalDataParamsDAO is null ");
		} else {
			DataParams dataParam = globalDataParamsDAO.find(key);

			if (null == dataParam) {
				Log.w("wae",
						"PropertyContentProviderUtil getString() return DataParams is null! ");
			} else {
				value = dataParam.value;
			}
		}

		return value;
	}

	/**
	 * Returns the saved row's URI string, or null when the DAO returns none or has been released.
	 */
	public synchronized String putString(String key, String value) {
		String uri = null;

		if (null == globalDataParamsDAO) {
			Log.e("wae",
					"PropertyContentProviderUtil globalDataParamsDAO is null ");
		} else {
			DataParams dataParam = new DataParams(key, value);
			Uri returnUri = globalDataParamsDAO.save(dataParam);

			if (null != returnUri)
				uri = returnUri.toString();
		}

		return uri;
	}

	/**
	 * Passes the list to the DAO as one save and returns its count, or 0 after close.
	 */
	public synchronized int putString(List<DataParams> dataParams) {
		int result = 0;

		if (null == globalDataParamsDAO) {
			Log.e("wae",
					"PropertyContentProviderUtil globalDataParamsDAO is null ");
		} else {
			result = globalDataParamsDAO.save(dataParams);
		}

		return result;
	}

	/**
	 * Returns the DAO's delete result for the key, or 0 after close.
	 */
	public synchronized int remove(String key) {
		int result = 0;

		if (null == globalDataParamsDAO) {
			Log.e("wae",
					"PropertyContentProviderUtil globalDataParamsDAO is null ");
		} else {
			result = globalDataParamsDAO.delete(key);
		}

		return result;
	}

	/**
	 * Removes every stored record through deleteAll and returns its count, or 0 after close.
	 */
	public synchronized int clear() {
		int result = 0;

		if (null == globalDataParamsDAO) {
			Log.e("wae",
					"PropertyContentProviderUtil globalDataParamsDAO is null ");
		} else {
			result = globalDataParamsDAO.deleteAll();
		}

		return result;
	}

	/**
	 * Not synchronized. Instances already handed out keep working only through the null-DAO
	 * branches.
	 */
	public void close() {
		globalDataParamsDAO = null;
		mPropertyContentProviderUtil = null;
	}
}
