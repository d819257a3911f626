/*
 * Fills one three-line list row for each recorded e-bike position. Instances come only from
 * getInstance, since the constructor is private. getView inflates a row once and caches its three
 * text views in a ViewHolder stored as the row's tag. When a row is recycled, it reads the views
 * back from the tag instead of searching the layout again. Items are read from the list passed in,
 * which is the same list handed to ArrayAdapter.
 */
package com.talrerex.hp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talrerex.homeport.dataobjects.mapdata.EBikeLocationItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Lists recorded e-bike positions: the bike identifier, the record time as dd/MM/yyyy HH:mm and
 * the motor mode description, one row per item.
 */
public class EbikeInfoAdapter extends ArrayAdapter<EBikeLocationItem>
{
	/**
	 * The pattern gives a two-digit day and month, a four-digit year and 24-hour time, so an
	 * afternoon record shows its hour as 13 to 23.
	 */
	private DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	private final Activity context;
	private ArrayList<EBikeLocationItem> list;

	private EbikeInfoAdapter(Activity context, ArrayList<EBikeLocationItem> list)
	{
		super(context, R.layout.three_list_item_layout, list);
		this.context = context;
		this.list = list;
	}

	public static EbikeInfoAdapter getInstance(Activity context, ArrayList<EBikeLocationItem> list)
	{
		EbikeInfoAdapter eia = new EbikeInfoAdapter(context, list);
		return eia;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		ViewHolder holder;

		if(rowView == null)
		{
			LayoutInflater inflater = context.getLayoutInflater();
			// The same layout id is given to the super constructor, so the row shape stays
			// consistent with the adapter's declared item layout.
			rowView = inflater.inflate(R.layout.three_list_item_layout, null);
			holder = new ViewHolder();
			holder.text1 = (TextView) rowView.findViewById(R.id.textView1);
			holder.text2 = (TextView) rowView.findViewById(R.id.textView2);
			holder.text3 = (TextView) rowView.findViewById(R.id.textView3);

			rowView.setTag(holder);
		}
		else
		{
			// Only rows built by this method carry a ViewHolder tag, so the cast holds for any row
			// the list hands back.
			holder = (ViewHolder) rowView.getTag();
		}

		EBikeLocationItem e = list.get(position);

		// Missing values clear the fields, so a recycled row keeps no text from another item.
		holder.text1.setText(e.bikeIdentifier != null ? e.bikeIdentifier : "");
		holder.text2.setText(e.recordTime != null ? df.format(e.recordTime) : "");
		holder.text3.setText(e.motorModeDescription != null ? e.motorModeDescription : "");

		return rowView;
	}

	static class ViewHolder
	{
		public TextView text1;
		public TextView text2;
		public TextView text3;
	}
}
