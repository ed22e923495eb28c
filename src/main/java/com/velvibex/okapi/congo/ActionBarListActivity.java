/*
 * Abstract activity base that also makes subclasses handle list item clicks.
 */
package com.velvibex.okapi.congo;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
