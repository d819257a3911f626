/*
 * Binds each RentalItem to a recycled six-field row. getView inflates a row only when none is
 * passed in and keeps its TextViews in a ViewHolder tag. It then writes start and end times,
 * duration, locations and price. The duration text comes from getTimeString, which turns the gap
 * between two dates into hours, minutes and seconds.
 */
package com.talrerex.hp;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talrerex.homeport.dataobjects.RentalItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyRentalsAdapter extends ArrayAdapter<RentalItem> {
	private final Activity context;
	private ArrayList<RentalItem> list;

	public static MyRentalsAdapter getInstance(Activity context, ArrayList<RentalItem> list) {
		return new MyRentalsAdapter(context, list);
	}

	private MyRentalsAdapter(Activity context, ArrayList<RentalItem> list) {
		super(context, R.layout.six_list_item_layout, list);
		this.context = context;
		this.list = list;
	}

	/**
	 * Holds a row's six TextViews so findViewById runs only when a row is inflated; later calls
	 * reuse them through the view tag.
	 */
	static class ViewHolder {
		public TextView text1;
		public TextView text2;
		public TextView text3;
		public TextView text4;
		public TextView text5;
		public TextView text6;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.six_list_item_layout, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.text1 = (TextView) rowView.findViewById(R.id.textView1);
			viewHolder.text2 = (TextView) rowView.findViewById(R.id.textView2);
			viewHolder.text3 = (TextView) rowView.findViewById(R.id.textView3);
			viewHolder.text4 = (TextView) rowView.findViewById(R.id.textView4);
			viewHolder.text5 = (TextView) rowView.findViewById(R.id.textView5);		
			viewHolder.text6 = (TextView) rowView.findViewById(R.id.textView6);		
			rowView.setTag(viewHolder);
		}

		// fill data
		Resources res = context.getResources();
		// Every row inflated in this method gets its holder tag just above.
		ViewHolder holder = (ViewHolder) rowView.getTag();
	    // Pattern gives day, month and four-digit year, then 24-hour hours and minutes.
	    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");

		RentalItem r = list.get(position);

		// A rental with no start shows hyphens for start, end and duration. One with no end uses
		// the current time as its end, so its duration grows on each redraw. A finished rental
		// uses its own end time.
		if (r.startTime == null) {
			holder.text1.setText(R.string.hyphens);
			holder.text2.setText(R.string.hyphens);
			holder.text5.setText(R.string.hyphens);
		} else if (r.endTime == null){
			holder.text1.setText(df.format(r.startTime));
			Date now = new Date();
			holder.text2.setText(df.format(now));
			String af = String.format(res.getString(R.string.duration),  getTimeString(now, r.startTime));
			holder.text5.setText(af);
		}		
		if (r.startTime != null && r.endTime != null){
			holder.text1.setText(df.format(r.startTime));
			holder.text2.setText(df.format(r.endTime));
			String af = String.format(res.getString(R.string.duration),  getTimeString(r.endTime, r.startTime));
			holder.text5.setText(af);
		}
		
		holder.text3.setText(""+r.startLocation);
		// With no end location the field is cleared, so a recycled row shows no earlier item's.
		if (r.endLocation != null){
			holder.text4.setText(""+r.endLocation);
		} else {
			holder.text4.setText("");
		}		
		holder.text6.setText(""+String.format(res.getString(R.string.price), r.price));

		return rowView;
	}

	/**
	 * Returns date1 minus date2 as zero-padded hours, minutes and seconds, dropping milliseconds.
	 * For example, 3,725,000 ms gives 3725 s, so sec 05, min 02, hour 01, giving "01:02:05". Hours
	 * are not wrapped at 24, so 90,000 s gives "25:00:00".
	 */
	public static String getTimeString(Date date1, Date date2) {
		long diff = date1.getTime() - date2.getTime();
		String format = "%0" + 2 + "d";
		diff = diff / 1000;
		String sec = String.format(format, diff % 60);
		String min = String.format(format, (diff % 3600) / 60);
		String hour = String.format(format, diff / 3600);
		return hour + ":" + min + ":" + sec;
	}
}
