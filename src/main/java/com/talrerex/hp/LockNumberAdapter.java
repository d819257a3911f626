package com.talrerex.hp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talrerex.homeport.dataobjects.RentalItem;

import java.util.ArrayList;

/**
 * List adapter for the active rentals on the lock screen: the bike identifier goes in the first
 * text view and the lock number (the rental's bike password) in the second.
 */
public class LockNumberAdapter extends ArrayAdapter<RentalItem>
{
	private final Activity context;
	private ArrayList<RentalItem> list;

	/**
	 * Private; instances come from getInstance.
	 */
	private LockNumberAdapter(Activity context, ArrayList<RentalItem> list)
	{
		super(context, R.layout.two_list_item_layout, list);
		this.context = context;
		this.list = list;
	}

	public static LockNumberAdapter getInstance(Activity context, ArrayList<RentalItem> list)
	{
		LockNumberAdapter lna = new LockNumberAdapter(context, list);
		return lna;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		ViewHolder holder;

		if(rowView == null)
		{
			LayoutInflater inflater = context.getLayoutInflater();
			// Inflated without a parent, so the layout parameters on the row's root element are
			// not applied.
			rowView = inflater.inflate(R.layout.two_list_item_layout, null);
			holder = new ViewHolder();
			holder.text1 = (TextView) rowView.findViewById(R.id.textView1);
			holder.text2 = (TextView) rowView.findViewById(R.id.textView2);

			// The holder saves both lookups when the row is recycled.
			rowView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) rowView.getTag();
		}

		RentalItem r = list.get(position);

		// An empty string clears the text a recycled row may still hold.
		holder.text1.setText(r.bikeIdentifier != null ? r.bikeIdentifier : "");
		// A rental without a password shows hyphens, as a rental without a start time does in
		// ActiveRentalAdapter.
		if(r.bikePassword != null)
		{
			holder.text2.setText(r.bikePassword);
		}
		else
		{
			holder.text2.setText(R.string.hyphens);
		}

		return rowView;
	}

	static class ViewHolder
	{
		public TextView text1;
		public TextView text2;
	}
}
