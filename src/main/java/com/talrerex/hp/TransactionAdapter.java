/*
 * Fills each row of a four-column list with one account activity: time, activity type, amount and
 * balance. The ViewHolder caches the four TextViews on the row, so a reused row skips the lookups.
 * getView reads the item at the row's position from the list handed to getInstance.
 */
package com.talrerex.hp;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talrerex.homeport.dataobjects.CustomerAccountActivitiesItem;
import com.talrerex.homeport.util.MyUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TransactionAdapter extends ArrayAdapter<CustomerAccountActivitiesItem>{

	private final Activity context;
	/**
	 * The same list is given to the superclass, which takes the row count from it, so getView can
	 * index it directly by position.
	 */
	private ArrayList<CustomerAccountActivitiesItem> list;
	
	static class ViewHolder {
		public TextView text1;
		public TextView text2;
		public TextView text3;
		public TextView text4;
	}
	
	/**
	 * The constructor is private, so instances come only from this factory.
	 */
	public static TransactionAdapter getInstance(Activity context, ArrayList<CustomerAccountActivitiesItem> list) {
		return new TransactionAdapter(context, list);
	}
	
	private TransactionAdapter(Activity context,
			ArrayList<CustomerAccountActivitiesItem> list) {
		super(context, R.layout.four_list_item_layout, list);
		this.context = context;
		this.list = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.four_list_item_layout, null);
            // configure view holder
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.text1 = (TextView) rowView.findViewById(R.id.textView1);
            viewHolder.text2 = (TextView) rowView.findViewById(R.id.textView2);
            viewHolder.text3 = (TextView) rowView.findViewById(R.id.textView3);
            viewHolder.text4 = (TextView) rowView.findViewById(R.id.textView4);
            rowView.setTag(viewHolder);
        }

        // fill data
        Resources res = context.getResources();
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Gives day/month/year and 24-hour time in the default time zone; a new formatter is made
        // for each row.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        CustomerAccountActivitiesItem acc = this.list.get(position);
        // A null field clears its TextView, so a reused row keeps no text from an earlier item.
        holder.text1.setText(acc.recordTime != null ? df.format(acc.recordTime) : "");
        holder.text2.setText(acc.activityType != null ? acc.activityType : "");
        // Amounts are rounded to 2 decimals before being put into the price and balance resource
        // strings.
        holder.text3.setText(String.format(res.getString(R.string.price),  MyUtil.round(acc.amount,2)));
        holder.text4.setText(String.format(res.getString(R.string.balance),  MyUtil.round(acc.balance,2) ));
        return rowView;
	}
	
}
