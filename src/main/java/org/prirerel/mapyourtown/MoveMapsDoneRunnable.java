package org.prirerel.mapyourtown;

import org.prirerel.mapyourtown.ResourceLookup.ResourceNotFoundException;

/**
 * Runs on the UI thread after MoveMapsRunnable: closes the progress dialog, tells whether every map
 * was moved and hands result 1 back, so MainActivity restarts and reads the new folder; the
 * message's OK button ends the screen.
 */
class MoveMapsDoneRunnable implements Runnable {

    private final MoveMapsRunnable moveRunnable;

    MoveMapsDoneRunnable(MoveMapsRunnable moveRunnable) {
        this.moveRunnable = moveRunnable;
    }

    @Override
    public void run() {
        final StorageActivity activity = moveRunnable.confirmListener.itemClickListener.activity;
        // Cleared after dismissing so a later call does not dismiss it again.
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
        // Set whether or not the move succeeded, so MainActivity always reloads the folder.
        activity.setResult(1);
        String message = null;
        try {
            // moved chooses the message; a failed lookup leaves it null.
            message = activity.getResources().getString(ResourceLookup.stringId(moveRunnable.moved ? "storage_moved" : "storage_not_moved"));
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
        StorageActivity.showMessage(activity, message);
    }
}
