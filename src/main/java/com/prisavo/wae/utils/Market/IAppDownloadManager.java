package com.prisavo.wae.utils.Market;

import java.util.Observable;
import java.util.Set;

/**
 * Use this interface manage apps download.
 */
public interface IAppDownloadManager {

    /**
     * An {@see EventListener} is used to listen events from AMS.
     */
    public interface EventListener {

        /**
         * Communicate with attribute server listener.
         *
         * @param code
         *            return error code.
         */
        public void onError(int code, String msg);

        /**
         * Notify app list changed.
         *
         * @param operationType    payload operation. 0 indicate add, -1 indicate removal.
         * @param appId            app id.
         * @param appName          app name.
         * @param appDetailsUrls   app details urls.
         */
        public void onAppDownloaded(int operationType, String appId,
                                    String appName, String appDetailsUrls);

        /**
         * Reports an install or removal together with the full AppInfo of the app.
         */
        public void onAppInstalled(int operationType, String appId,
                                   String appName, AppInfo app);

        /**
         * Notify app download progress changed.
         *
         * @param operationType    payload operation. 0 indicate add, -1 indicate removal.
         * @param appId       the downloading app's name.
         * @param currentSize current length.
         * @param totalSize   app size.
         */

        public void onProgressChanged(int operationType, String appId,
                                      String currentSize, String totalSize);

    }


    /**
     * Add task op
     *
     * @param remote   url of the apk to download and install.
     */
    public void addTask(String remote);

    /**
     * Add task op
     *
     * @param module   module name to distinguish extra operation.
     * @param appInfo  the app to process.
     */
    public void addTask(String module, AppInfo appInfo);


    /**
     * stop a downloading task.
     *
     * @param appId
     *            the downloading app's name.
     */
    public void stopTask(String appId);

    /**
     * Stop all download tasks.
     */
    public void endAllTasks();

    /**
     * Check a apk's download progress.
     *
     * @param appId
     *            the checked apk's name.
     * @return the download progress.
     */
    public int inquiryProgress(String appId);

    /**
     * Get ABS observable to register {@see Observer} objects.
     *
     * @return
     */
    public Observable getObservable();

    /**
     * Get a set of app ids which are currently processed.
     *
     * @return
     */
    public Set<String> getAllTaskList();

    /**
     * Inject db manager.
     *
     * @param dbManager
     */
    public void setDbManager(IAppDbManager dbManager);

}
