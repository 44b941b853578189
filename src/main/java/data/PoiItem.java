package data;

/**
 * A search result: a map (mapKey), a city, street, house or POI of its search data. distance is in
 * metres from the point a POI search started at.
 */
public class PoiItem {
	public long id;
	/**
	 * Start as ""; query results overwrite them with the database values.
	 */
	public String name = "";
	public String city = "";
	public String mapKey;
	public double latitude;
	public double longitude;
	public double distance;
}
