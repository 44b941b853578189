package org.prirerel.mapyourtown;

import android.os.AsyncTask;

/** Background loader of the routing graph; MainActivity.loadRoutingGraph supplies the work. */
public abstract class GraphLoadTask extends AsyncTask<Object, Void, Object> {
}
