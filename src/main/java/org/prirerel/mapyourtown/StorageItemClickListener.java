/*
 * Reacts to a tap on a storage item with one of three outcomes. If the item is already the current
 * storage, it shows a message. If item.size is larger than the bytes held now, it shows a warning
 * whose OK starts MoveConfirmListener and whose cancel runs CancelListener. Otherwise it reports
 * there is not enough space.
 */
package org.prirerel.mapyourtown;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

import org.prirerel.mapyourtown.ResourceLookup.ResourceNotFoundException;
import common.StorageItem;

class StorageItemClickListener implements AdapterView.OnItemClickListener {
	final StorageActivity activity;
	final String storagePath;
	final File folder;

	StorageItemClickListener(final StorageActivity activity, String storagePath, File folder) {
		this.activity = activity;
		this.storagePath = storagePath;
		this.folder = folder;
	}

	@Override
	public void onItemClick(final AdapterView<?> adapterView, final View view,
			final int position, final long id) {
		final StorageActivity activity = this.activity;
        final StorageItemClickListener clickListener = this;
        
        StorageItem item = (StorageItem) activity.storageList
				.getItemAtPosition(position);

		// This is a substring test. A current path of "/sd0/Android/data/x/" with an item.path of
		// "/sd0/" counts as already set.
		if (storagePath.contains(item.path)) {
            try {
                StorageActivity.showMessage(activity, activity.getResources().getString(ResourceLookup.stringId("storage_already_set")));
            } catch (ResourceNotFoundException e) {
                e.printStackTrace();
            }
        } else if (item.size > activity.currentSize) {
			// The comparison is strict, so an item whose size equals currentSize, say 500 against
			// 500, falls through to the not-enough-space message.
			AlertDialog.Builder continueDialog = new AlertDialog.Builder(activity);
            String message = null, warn = null, ok = null ;
            try {
                message = activity.getResources().getString(ResourceLookup.stringId("storage_move_file"));
                warn = activity.getResources().getString(ResourceLookup.stringId("warning"));
                ok = activity.getResources().getString(ResourceLookup.stringId("ok"));
            } catch (ResourceNotFoundException e) {
                e.printStackTrace();
            }
            continueDialog.setMessage(message);
            continueDialog.setTitle(warn);
            // The move runs from the neutral button and cancel sits on the positive button. Each
            // string that cannot be found leaves its label or text null.
            continueDialog.setNeutralButton(ok, new MoveConfirmListener(clickListener, activity, item));
            String cancel = null;
            try {
                cancel = activity.getResources().getString(ResourceLookup.stringId("cancel"));
            } catch (ResourceNotFoundException e) {
                e.printStackTrace();
            }
            continueDialog.setPositiveButton(cancel, new CancelListener(clickListener, activity));
			AlertDialog alert = continueDialog.create();
			alert.show();
		} else {
            String notEnoughSpace = null;
            try {
                notEnoughSpace = activity.getResources().getString(ResourceLookup.stringId("storage_enough_memory"));
            } catch (ResourceNotFoundException e) {
                e.printStackTrace();
            }
            StorageActivity.showMessage(activity, notEnoughSpace);
		}
	}

}
