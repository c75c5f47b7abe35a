/*
 * Declares one call that shows a notice item with a delay and returns a boolean.
 */
package com.talmefen.service.notification;

import com.talmefen.service.notifiction.utils.NoticeItemInfo;

public interface INotificationDialog {
    public boolean popDialog(final NoticeItemInfo info, final long delay);
}
