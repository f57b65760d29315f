/*
 * Receives the downloaded event logo and puts it on the event dialog unless that dialog was
 * cancelled first; InboxActivity.showEventDialog creates it and sets the cancel flag from the
 * dialog's cancel listener.
 */
package com.sap.twogoandroid.activities;

import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.misc.DrawableContainer;
import com.sap.twogoandroid.widget.TwoGoDialog;

class LogoDownloadCallback implements ContentProvider.ImageDownloadCallback {
    final InboxActivity inboxActivity;
    final TwoGoDialog dialog;

    private boolean mDialogCancelled;

    LogoDownloadCallback(InboxActivity inboxActivity, TwoGoDialog dialog)
    {
        this.inboxActivity = inboxActivity;
        this.dialog = dialog;

        mDialogCancelled = false;
    }

    @Override
    public void onImageDownloaded(final DrawableContainer container)
    {
        if (!mDialogCancelled) {
            dialog.setLogo(container.getDrawable());
        }
    }

    public void setDialogCancelled() {
        mDialogCancelled = true;
    }
}
