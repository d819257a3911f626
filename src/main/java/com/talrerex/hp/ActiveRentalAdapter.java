/*
 * Fills rental rows, each showing a bike identifier and a duration as hours, minutes and seconds.
 * getView reuses recycled rows through a ViewHolder kept in the row's tag. Which of the start and
 * end times are set decides the duration text, and getTimeString does the arithmetic.
 */
package com.talrerex.hp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talrerex.homeport.dataobjects.RentalItem;

import java.util.ArrayList;
import java.util.Date;

public class ActiveRentalAdapter extends ArrayAdapter<RentalItem> 
{
	private final Activity context;
	private ArrayList<RentalItem> list;
	
	private ActiveRentalAdapter(Activity context, ArrayList<RentalItem> list) 
	{
		super(context, R.layout.two_list_item_layout, list);
		this.context = context;
		this.list = list;
	}
	
	public static ActiveRentalAdapter getInstance(Activity context, ArrayList<RentalItem> list)
	{
		return new ActiveRentalAdapter(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rowView = convertView;
		ViewHolder holder;
		
		if(rowView == null) 
		{
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.two_list_item_layout, null);
			holder = new ViewHolder();
			holder.text1 = (TextView) rowView.findViewById(R.id.textView1);
			holder.text2 = (TextView) rowView.findViewById(R.id.textView2);
			
			rowView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)rowView.getTag();
		}
		
		RentalItem r = list.get(position);
		
		// No start shows hyphens, a running rental counts up to the current time, and a finished
		// one shows end minus start, so every row sets text2.
		if(r.startTime == null)
		{
			holder.text2.setText(R.string.hyphens);
		}
		else if(r.endTime == null)
		{
			Date end = new Date();
			holder.text2.setText(getTimeString(end, r.startTime));
		}
		
		if(r.startTime != null && r.endTime != null)
		{
			holder.text2.setText(getTimeString(r.endTime, r.startTime));
		}
		
		// The empty-string branch clears text a recycled row may still hold from an earlier
		// rental.
		if(r.bikeIdentifier != null)
		{
			holder.text1.setText("" + r.bikeIdentifier);
		}
		else
		{
			holder.text1.setText("");
		}
		
		return rowView;
	}
	
	/**
	 * Returns date1 minus date2 in whole seconds as zero-padded HH:MM:SS, with hours not wrapped
	 * at 24. For 3,725,000 ms, 3725 s gives 5 s, 2 min and 1 h, so the result is "01:02:05".
	 */
	private static String getTimeString(Date date1, Date date2)
	{
		long millis = date1.getTime() - date2.getTime();
		String format = String.format("%%0%dd", 2);
		millis = millis / 1000;
		String seconds = String.format(format, millis % 60);
		String minutes = String.format(format, (millis % 3600) / 60);
		String hours = String.format(format, millis / 3600);
		
		return hours + ":" + minutes + ":" + seconds;
	}
	
	static class ViewHolder 
	{
		public TextView text1;
		public TextView text2;
	  }
}
