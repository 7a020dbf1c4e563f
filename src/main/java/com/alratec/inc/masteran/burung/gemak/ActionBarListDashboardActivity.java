/*
 * Gives DashboardActivity subclasses the same list item click contract; it declares no members, so
 * each concrete subclass supplies onItemClick.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.widget.AdapterView;

@SuppressWarnings("WeakerAccess")
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements
		AdapterView.OnItemClickListener {
}
