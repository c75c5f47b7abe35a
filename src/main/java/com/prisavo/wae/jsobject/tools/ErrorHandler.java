/*
 * Lets scripts report an error to a separate error-page app and receive its reply. The public
 * overloads all funnel into noticeError, which builds an intent for the fixed action and package.
 * It adds only the extras whose arguments are non-null and, for numbers, parse.
 * startPlayerActivityForResult launches the intent through the activity's result helper and turns
 * the returned extras into an ErrorHandlerResult message on this object's id.
 */
package com.prisavo.wae.jsobject.tools;

import android.content.Intent;
import android.os.Bundle;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class ErrorHandler extends WaePersistentJsObject{

    /**
     * 错误页面相应的包名
     */
    private final static String HANDLE_ERROR_PACKAGENAME = "com.prisavo.bugreport";

    /**
     * 通知错误播放器action
     */
    public final static String ERROR_HANDLER_ACTION = "com.prisavo.error.REPORT";

    /**
     * errorIntent 参数 错误码 TAG
     */
    public final static String ERROR_CODE = "ERROR_CODE_TAG";

    /**
     * errorIntent 参数 错误说明 TAG
     */
    public final static String ERROR_INFO = "ERROR_INFO_TAG";

    /**
     * errorIntent 参数 错误页面宽 TAG
     */
    public final static String ERRORPAGE_WIDTH = "ERRORPAGE_WIDTH_TAG";

    /**
     * errorIntent 参数 错误页面高度 TAG
     */
    public final static String ERRORPAGE_HEIGHT = "ERRORPAGE_HEIGHT_TAG";

    public final static String SOURCE_PACKAGE = "SOURCE_PACKAGE_TAG";

    /**
     * 通知错误相关页面播放
     *
     * @param errorcode
     *            错误Code 如果错误说明信息errorInfo 为null 则这个参数为必填参数
     * @param errorInfo
     *            错误说明
     * @param widthString 错误页面宽，可为null
     * @param heightString 错误页面高度，可为null
     */
    private void noticeError(String errorcode, String errorInfo,
                             String widthString, String heightString) {
        // setPackage restricts delivery to the error-page package, so only an activity there can
        // handle the action.
        Intent errorIntent = new Intent(ERROR_HANDLER_ACTION);
        errorIntent.setPackage(HANDLE_ERROR_PACKAGENAME);
        if (errorcode != null) {
            try {
                // Numeric strings are trimmed before parsing, so " 404 " becomes 404. Text such as
                // "abc" throws, is printed, and the code extra is left out while the intent is
                // still sent.
                errorIntent.putExtra(ERROR_CODE, Integer.valueOf(errorcode.trim()).intValue());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (errorInfo != null) {
            errorIntent.putExtra(ERROR_INFO, errorInfo);
        }
        // Width and height follow the same rule: an unparsable value drops only that extra.
        if (widthString != null) {
            try {
                errorIntent.putExtra(ERRORPAGE_WIDTH, Integer.valueOf(widthString.trim()).intValue());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (heightString != null) {
            try {
                errorIntent.putExtra(ERRORPAGE_HEIGHT, Integer.valueOf(heightString.trim()).intValue());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        startPlayerActivityForResult(errorIntent);
    }

    private void startPlayerActivityForResult(Intent startIntent) {
        view.activity.getActivityResult().start(startIntent, new WaeActivity.ActivityResult.ActivityResultListener() {
            @Override
            public void run(int resultCode, Intent data) {
                // The reply is read from data's extras. Null data or null extras produce a message
                // with no payload, while present extras forward RESPONSE_INFO_TAG, which may
                // itself be null.
                Bundle resultInfo = null;
                if (data != null) {
                    resultInfo = data.getExtras();
                }
                if (resultInfo != null) {
                    String defaultResultInfo = resultInfo.getString("RESPONSE_INFO_TAG");

                    MessageManager.sendMessage(view, objectId, "ErrorHandlerResult", defaultResultInfo);
                } else {
                    MessageManager.sendMessage(view, objectId, "ErrorHandlerResult");
                }
            }
        });
    }

    @Override
    protected void init() {
    }

    /**
     * Each overload passes null for what it does not take, so for example noticeErrorInfo sends no
     * ERROR_CODE extra.
     */
    public void noticeErrorCode(String errorcode) {
        noticeError(errorcode, null, null, null);
    }

    public void noticeErrorCode(String errorcode, String width, String heigth) {
        noticeError(errorcode, null, width, heigth);
    }

    public void noticeErrorInfo(String errorInfo) {
        noticeError(null, errorInfo, null, null);
    }

    public void noticeErrorInfo(String errorInfo, String width, String heigth) {
        noticeError(null, errorInfo, width, heigth);
    }

}
