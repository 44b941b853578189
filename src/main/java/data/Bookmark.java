/*
 * Plain holder of one history entry as StorageInfo reads and writes it: a name, coordinates, a
 * date string and a type number, with no checks on any value.
 */
package data;

/** An entry of the search history; type 1 = address, 2 = POI. */
public class Bookmark {
	private String name;
	private double latitude;
	private double longitude;
	/**
	 * Kept as text; StorageInfo stores and compares it exactly as given.
	 */
	private String date;
	private int type;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
}
