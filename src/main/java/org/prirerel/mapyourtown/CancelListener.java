package org.prirerel.mapyourtown;

import android.content.DialogInterface;

/** Cancel button of the move question: closes the question and keeps the current storage. */
class CancelListener implements DialogInterface.OnClickListener {

    CancelListener(StorageItemClickListener clickListener, StorageActivity activity) {
        // nothing to keep: cancelling only closes the dialog
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The chosen storage stays as it is; nothing else changes.
        dialog.dismiss();
    }
}
