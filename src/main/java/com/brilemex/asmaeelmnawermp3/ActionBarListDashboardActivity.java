/*
 * Abstract base that pairs DashboardActivity with list item click handling and declares nothing of
 * its own.
 */
package com.brilemex.asmaeelmnawermp3;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
