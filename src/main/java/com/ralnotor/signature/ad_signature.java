/*
 * Feeds contrat_item rows to the list on the signature screen, using the same contrat_archives row
 * layout. When the list offers no view to recycle, a row is inflated, its five text views are
 * found, set to the Lato font and kept in a ViewHolder tagged on the row. A recycled row returns
 * its holder through the tag. In both cases the current item's fields are then written into the
 * text views.
 */
package com.ralnotor.signature;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ad_signature extends ArrayAdapter<contrat_item> 
{
	private final Context context;
	private final ArrayList<contrat_item> values;
	
    /**
     * Reassigned on every getView call, so it refers only to the row being bound at that moment.
     */
    ViewHolder holder;
	public ad_signature(Context context,ArrayList<contrat_item> values) 
	{
		super(context, R.layout.contrat_archives, values);
		this.context = context;
		this.values = values;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rowView;
		if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.contrat_archives, parent, false);
            holder.rowview = rowView;
            holder.date_signature = (TextView) rowView.findViewById(R.id.a_date_signature);
            holder.periode = (TextView) rowView.findViewById(R.id.a_periode);
            holder.raisonc = (TextView) rowView.findViewById(R.id.a_raisonc);
            holder.numcontrat = (TextView) rowView.findViewById(R.id.a_numcontat);
            holder.qualif=(TextView) rowView.findViewById(R.id.a_qualif);
            // The font is created from assets for each newly inflated row; recycled rows keep the
            // font they were given then.
            Typeface type = Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf");
    		holder.date_signature.setTypeface(type);
    		holder.periode.setTypeface(type);
    		holder.raisonc.setTypeface(type);
    		holder.numcontrat.setTypeface(type);
    		holder.qualif.setTypeface(type);
            holder.position = position;
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = holder.rowview;
        }
		// The number gets the "N° " prefix and the client name the "Chez " prefix; for example,
		// client X reads "Chez X", and an empty date leaves that field blank.
		holder.numcontrat.setText("N° "+values.get(position).getNumcontrat());
		holder.date_signature.setText(values.get(position).getDatesign());
		holder.raisonc.setText("Chez "+values.get(position).getRaisonc());
		holder.periode.setText(values.get(position).getPeriode());
		holder.qualif.setText(values.get(position).getQualif());
		return rowView;
	}	
}
