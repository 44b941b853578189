package org.prirerel.mapyourtown;

/** One row of the navigation drawer: a title and an icon resource id. */
public class NavDrawerItem {

    private final String title;
    private final int icon;

    /**
     * icon is a drawable resource id for ImageView.setImageResource.
     */
    public NavDrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
