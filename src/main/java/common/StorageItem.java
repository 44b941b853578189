package common;

/** A storage volume: its root (ending in a separator) and its free bytes. */
public class StorageItem {
	/**
	 * Free bytes as read when the item was built; the value is never refreshed.
	 */
	public final String path;
	public final long size;

	public StorageItem(String path, long size) {
		this.path = path;
		this.size = size;
	}
}
