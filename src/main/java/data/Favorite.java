/*
 * Plain holder for a favourite place. StorageInfo fills it from the JSON of one map and sets
 * mapKey to the map it was read for, but writes every field except mapKey back.
 */
package data;

/** A favourite place of one map; color 1..8 = blue, brown, green, orange, pink, purple, red, yellow. */
public class Favorite {
	private String name;
	private double latitude;
	private double longitude;
	private String date;
	/**
	 * Stored favourites that still carry older drawable ids are turned into 1..8 when read.
	 */
	private int color;
	private String mapKey;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public int getColor() { return color; }
	public void setColor(int color) { this.color = color; }
	public String getMapKey() { return mapKey; }
	public void setMapKey(String mapKey) { this.mapKey = mapKey; }
}
