/*
 * Marks AndromoActivity subclasses as list item click listeners; it declares no members, so each
 * concrete subclass supplies onItemClick.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.widget.AdapterView;

@SuppressWarnings("WeakerAccess")
public abstract class ActionBarListActivity extends AndromoActivity implements
		AdapterView.OnItemClickListener {
}
