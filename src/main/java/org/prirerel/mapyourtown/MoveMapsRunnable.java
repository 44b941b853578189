/*
 * Moves the map files from the current storage folder to an app folder on the chosen storage item,
 * on a background thread. It builds the target path, makes sure the folder exists or can be
 * written, and repoints the shared StorageInfo to it. It then gathers the .map and .smdb files and
 * the contents of the graph subfolder, moves each through StorageActivity.moveFile, and records
 * the overall success in moved. At the end it always posts MoveMapsDoneRunnable to the UI thread.
 */
package org.prirerel.mapyourtown;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import storage.StorageInfo;

class MoveMapsRunnable implements Runnable {

    final MoveConfirmListener confirmListener;
    // Set only when every file was listed and moved
    boolean moved;

    MoveMapsRunnable(MoveConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }


    @Override
    public void run() {
        // This is the target, not the old location, which stays in itemClickListener.storagePath.
        // For an item.path of "/sd1/" it becomes "/sd1/Android/data/<package>/", ending in a
        // separator, as moveFile's path concatenation needs.
        final String storagePath = confirmListener.item.path + "Android" + File.separator + "data" + File.separator + TownMapApplication.getAppPackage() + File.separator;
        File storage = new File(storagePath);
        if (!storage.exists() || !storage.isDirectory()) {
            storage.mkdirs();
            if (!TownMapApplication.isWritable(storage) && TownMapApplication.getExternalDirs(confirmListener.activity).length > 0) {
                TownMapApplication.isWritable(storage);
            }
        }
        // The storage info is repointed only if the target is a directory or can be written to.
        // Otherwise nothing is moved and moved stays false, but the done callback still runs.
        if ((storage.exists() && storage.isDirectory()) || TownMapApplication.isWritable(storage)) {
            // The shared StorageInfo is repointed and prepared before any file is copied. So it
            // names the new folder even if some of the moves below then fail.
            final StorageInfo storageInfo = confirmListener.itemClickListener.activity.storageInfo;
            storageInfo.path = storagePath;
            storageInfo.prepare(confirmListener.activity);
            if ((confirmListener.itemClickListener.folder.exists() && confirmListener.itemClickListener.folder.isDirectory()) || TownMapApplication.isWritable(confirmListener.itemClickListener.folder)) {
                final List<File> files = new ArrayList<File>();
                final List<File> graphFiles = new ArrayList<File>();
                File[] folderFiles = confirmListener.itemClickListener.folder.listFiles();
                // A listing that fails (null) moves nothing and counts as a failed move.
                moved = folderFiles != null;
                // Only the top level and one graph subfolder are scanned. For a folder holding
                // a.map, b.smdb, notes.txt and graph/ with x and y, files becomes [a.map, b.smdb]
                // and graphFiles becomes [x, y]. notes.txt and any other subfolder stay where they
                // are.
                for (final File file : folderFiles != null ? folderFiles : new File[0]) {
                    if (!file.isDirectory()) {
                        if (
                                file.getName().endsWith(".map") ||
                                file.getName().endsWith(".smdb"))
                        {
                            files.add(file);
                        }
                    } else {
                        if (file.getName().equals("graph")) {
                            final File graphFolder = new File(storagePath + "graph");
                            if (!graphFolder.exists()) {
                                graphFolder.mkdirs();
                            }
                            File[] graph = file.listFiles();
                            // &= is not short-circuit, so after one failure the remaining listings
                            // and moves still run and every file is attempted. Only the final flag
                            // records the failure.
                            moved &= graph != null;
                            for (final File graphFile : graph != null ? graph : new File[0]) {
                                graphFiles.add(graphFile);
                            }
                        }
                    }
                }
                // moveFile deletes each source once it is copied, so the move is complete after
                // these two loops unless a copy failed.
                Iterator<File> fileIterator = files.iterator();
                while (fileIterator.hasNext()) {
                    final File file = fileIterator.next();
                    moved &= confirmListener.itemClickListener.activity.moveFile(confirmListener.itemClickListener.storagePath, file.getName(), storagePath);
                }
                Iterator<File> graphIterator = graphFiles.iterator();
                while (graphIterator.hasNext()) {
                    final File file = graphIterator.next();
                    // Graph files go from the old folder's graph subfolder into the graph
                    // subfolder under the new storagePath, created above if it was missing.
                    moved &= confirmListener.itemClickListener.activity.moveFile(confirmListener.itemClickListener.storagePath + File.separator + "graph" + File.separator, file.getName(), storagePath + File.separator + "graph" + File.separator);
                }
                // both iterators are already exhausted here, so these loops do not run
                while (fileIterator.hasNext()) {
                    final File file = fileIterator.next();
                    confirmListener.itemClickListener.activity.deleteFile(confirmListener.itemClickListener.storagePath, file.getName());
                }
                while (graphIterator.hasNext()) {
                    final File file = graphIterator.next();
                    confirmListener.itemClickListener.activity.deleteFile(confirmListener.itemClickListener.storagePath + File.separator + "graph" + File.separator, file.getName());
                }
            }
        }
        // The callback is posted on every path, including when the target could not be used. The
        // UI side can then act on moved without this thread touching views.
        confirmListener.itemClickListener.activity.runOnUiThread(new MoveMapsDoneRunnable(this));
    }
}
