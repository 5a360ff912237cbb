/*
 * Abstract base that combines AndromoActivity with list item click handling and declares nothing
 * of its own.
 */
package com.brilemex.asmaeelmnawermp3;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
}
