/*
 * Builds, once in the constructor, a list of distinct volume roots from the app's external
 * folders, each with that volume's usable space, and serves it to a sticky-header list. getView
 * marks the row whose root occurs in currentPath. Every row shares header id 0, so one header,
 * titled by the storage_title string, sits over the whole list. Row and header views are plain
 * padded TextViews, reused when the list hands one back.
 */
package common;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.prirerel.mapyourtown.ResourceLookup;
import org.prirerel.mapyourtown.ResourceLookup.ResourceNotFoundException;
import org.prirerel.mapyourtown.TownMapApplication;
import org.prirerel.mapyourtown.DisplayUtil;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import storage.StorageInfo;

/**
 * The external volumes the app has a folder on, each once, with their free space under one header.
 * The volume holding currentPath is shown in bold with a check mark.
 */
public class StorageListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private final Context context;
	/**
	 * Compared with contains, so a map folder anywhere under a volume root marks that volume.
	 */
	private final String currentPath;
	private final List<StorageItem> items = new ArrayList<StorageItem>();

	public StorageListAdapter(Context context, String currentPath) {
		this.context = context;
		this.currentPath = currentPath;
		// A null array leaves the list empty, so getCount returns 0.
		File[] dirs = TownMapApplication.getExternalDirs(context);
		if (dirs == null)
			return;
		for (File dir : dirs) {
			// null for a volume that is not mounted
			if (dir == null)
				continue;
			String root = StorageInfo.volumeRoot(dir);
			// Linear duplicate check: two app folders on one volume map to the same root and give
			// a single row, which keeps the space read for the first of them.
			boolean known = false;
			for (StorageItem item : items)
				known |= item.path.equals(root);
			if (!known)
				items.add(new StorageItem(root, dir.getUsableSpace()));
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public StorageItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any recycled TextView is reused; otherwise a new padded one is made.
		TextView row = convertView instanceof TextView ? (TextView) convertView : createText();
		StorageItem item = items.get(position);
		// the same test StorageItemClickListener uses for "already set"
		boolean current = currentPath.contains(item.path);
		row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Two lines: the root, with a check mark before it when current, then the free space
		// formatted for the locale by Formatter.
		row.setText((current ? "\u2713 " : "") + item.path + "\n" + Formatter.formatFileSize(context, item.size));
		return row;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		TextView header = convertView instanceof TextView ? (TextView) convertView : createText();
		header.setTypeface(null, Typeface.BOLD);
		// If the string is missing, the header keeps its previous text, which is empty on a new
		// view.
		try {
			header.setText(ResourceLookup.stringId("storage_title"));
		} catch (ResourceNotFoundException x) {
			x.printStackTrace();
		}
		return header;
	}

	@Override
	public long getHeaderId(int position) {
		// One id for every position puts all rows under a single header.
		return 0;
	}

	private TextView createText() {
		TextView text = new TextView(context);
		// 12 dp on all sides, converted to pixels for this screen.
		int padding = (int) DisplayUtil.dpToPx(12, context);
		text.setPadding(padding, padding, padding, padding);
		return text;
	}
}
