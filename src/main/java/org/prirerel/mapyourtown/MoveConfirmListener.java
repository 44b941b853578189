/*
 * Handles the confirm button of the move-storage dialog. It shows a progress dialog the user
 * cannot cancel and then starts MoveMapsRunnable on a new thread, so the file copying runs off the
 * UI thread. The fields carry the click listener, the activity and the chosen storage item, which
 * the runnable reads.
 */
package org.prirerel.mapyourtown;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import org.prirerel.mapyourtown.ResourceLookup.ResourceNotFoundException;
import common.StorageItem;

class MoveConfirmListener implements DialogInterface.OnClickListener {
	
	final StorageItemClickListener itemClickListener;
	final StorageActivity activity;
	final StorageItem item;

	MoveConfirmListener(StorageItemClickListener clickListener, StorageActivity activity, StorageItem item) {
		this.itemClickListener = clickListener;
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog goes into the activity's progressDialog field instead of a local, so it can
        // still be reached after this method returns. If the string lookup fails, the trace is
        // printed and the dialog shows no message.
        itemClickListener.activity.progressDialog = new ProgressDialog(activity);
        itemClickListener.activity.progressDialog.setCancelable(false);
        try {
            itemClickListener.activity.progressDialog.setMessage(itemClickListener.activity.getResources().getString(ResourceLookup.stringId("moving_maps")));
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
        itemClickListener.activity.progressDialog.show();

        new Thread(new MoveMapsRunnable(this)).start();
    }
}
