package com.talrerex.hp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talrerex.homeport.dataobjects.CardItem;

import java.util.ArrayList;

/**
 * List adapter for the customer's cards: the printed card number goes in the first text view and
 * the PIN in the second.
 */
public class MyCardsAdapter extends ArrayAdapter<CardItem>
{
	private final Activity context;
	private ArrayList<CardItem> list;

	/**
	 * Private; instances come from getInstance.
	 */
	private MyCardsAdapter(Activity context, ArrayList<CardItem> list)
	{
		super(context, R.layout.two_list_item_layout, list);
		this.context = context;
		this.list = list;
	}

	public static MyCardsAdapter getInstance(Activity context, ArrayList<CardItem> list)
	{
		MyCardsAdapter mca = new MyCardsAdapter(context, list);
		return mca;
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

		CardItem c = list.get(position);

		// A missing value clears the field, so a recycled row keeps no text from another card.
		holder.text1.setText(c.cardNumberPrinted != null ? c.cardNumberPrinted : "");
		holder.text2.setText(c.pin != null ? c.pin : "");

		return rowView;
	}

	static class ViewHolder
	{
		public TextView text1;
		public TextView text2;
	}
}
