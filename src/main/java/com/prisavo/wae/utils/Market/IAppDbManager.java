package com.prisavo.wae.utils.Market;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps app icon urls and install records keyed by app id.
 */
public interface IAppDbManager {

	/**
	 * Add app icon url to database.
	 * @param app_id
	 *            app id.
	 * @param iconurl
	 *            icon url.
	 */
	public void addAppIcon(String app_id, String iconurl);

	public String getAppIcon(String app_id);

	/**
	 * Returns the stored install records as strings.
	 */
	public ArrayList<String> getAllInstallRecords();

	/**
	 * Use this method to get icon caches dir.
	 */
	public File getIconCache();

	/**
	 * Two overloads record an install, either from a full AppInfo or from an app id alone.
	 */
	public void addInstallRecord(AppInfo info);

	public void addInstallRecord (String appId);

	public void removeInstallRecord(String appId);

}
