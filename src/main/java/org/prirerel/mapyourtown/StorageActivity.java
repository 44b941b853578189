/*
 * Activity that lets the user pick a storage location for the map data. onCreate loads the current
 * StorageInfo, measures how many bytes the current folder holds, and fills a sticky-header list
 * whose clicks go to StorageItemClickListener. The fields are shared with the move classes:
 * storageInfo is repointed, progressDialog is set, and moveFile and deleteFile do the file work on
 * the background thread.
 */
package org.prirerel.mapyourtown;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import storage.StorageInfo;
import org.prirerel.mapyourtown.ResourceLookup.ResourceNotFoundException;
import common.StorageListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StorageActivity extends Activity {

	StorageInfo storageInfo;
    StickyListHeadersListView storageList;
    ProgressDialog progressDialog;
    /**
     * Bytes in the current storage folder, computed once in onCreate. The click listener compares
     * each item's size against it.
     */
    long currentSize = 0;


	/**
	 * Every message shown here ends the activity when the user presses OK. If the "ok" string
	 * cannot be found, the button is given a null label.
	 */
	static void showMessage(final StorageActivity activity, String message) {
        AlertDialog.Builder continueDialog = new AlertDialog.Builder(activity);
        continueDialog.setMessage(message);
        String ok = null;
        try {
            ok = activity.getResources().getString(ResourceLookup.stringId("ok"));
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
        continueDialog.setNeutralButton(ok, new DialogInterface.OnClickListener(){
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        AlertDialog alert = continueDialog.create();
        alert.show();
    }
    // Method to delete a file
    final void deleteFile(String oldPath , String nameFile){
        try{
            new File(oldPath + nameFile).delete();
        }
        catch(Exception ex) {
            Log.e("tag", ex.getMessage());
        }
    }

    // Method to get the size of a directory
    private static long folderSize(File directory) {
        long length = 0;
        // Counts file lengths recursively, so a folder holding 2 files of 100 and 300 bytes plus a
        // subfolder with one 50-byte file gives 450. A missing folder, or one that cannot be
        // listed, gives 0.
        File[] files = directory.listFiles();
        if (directory.exists() && files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    length += folderSize(file);
                } else {
                    length += file.length();
                }
            }
        }
        return length;
    }

    // Method to move a file; false when it could not be copied
    final boolean moveFile(String inputPath, String inputFile, String outputPath) {
        // Paths are joined by plain concatenation, so inputPath and outputPath must end with a
        // separator. For example, moveFile("/a/maps/", "x.map", "/b/maps/") copies /a/maps/x.map
        // to /b/maps/x.map in 1024-byte chunks.
        InputStream in = null;
        OutputStream out = null;
        try{
            File dir = new File (outputPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            in = new FileInputStream(inputPath + inputFile);
            out = new FileOutputStream(outputPath + inputFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();

            // delete the original file
            new File(inputPath + inputFile).delete();
            return true;
        }
        catch(FileNotFoundException fnfe1){
            Log.e("tag" , fnfe1.getMessage());
        }
        catch(Exception e){
            Log.e("tag" , e.getMessage());
        }
        finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) { }
        }
        return false;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
            setContentView(ResourceLookup.layoutId("activity_selectstorage"));
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }

		storageInfo = StorageInfo.from(this);
		final String storagePath = storageInfo.path;

		final File folder = new File(storagePath);
		// currentSize is measured from the folder as it is at creation time and is not refreshed
		// after a move.
		currentSize = folderSize(folder);
		
		try {
            storageList = findViewById(ResourceLookup.viewId("oamStorageList"));
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }
        
		StorageListAdapter adapter = new StorageListAdapter(this, storagePath);
        storageList.setAdapter(adapter);
        storageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The listener gets the current path and folder as the source for any move started from
        // this screen.
        storageList.setOnItemClickListener(new StorageItemClickListener(StorageActivity.this, storagePath, folder));
    }
}
