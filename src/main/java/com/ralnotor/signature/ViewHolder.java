/*
 * Caches one contract row's text views, the row itself and its position for the list adapters.
 */
package com.ralnotor.signature;

import android.view.View;
import android.widget.TextView;

class ViewHolder {
	public TextView date_signature ;
	public TextView periode ;
	public TextView raisonc ;
	public TextView numcontrat ;
	public TextView qualif ;
	public View rowview;
	public int position;
}
