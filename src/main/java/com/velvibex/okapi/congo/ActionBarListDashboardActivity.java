/*
 * Abstract dashboard activity base that also makes subclasses handle list item clicks.
 */
package com.velvibex.okapi.congo;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
