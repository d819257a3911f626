/*
 * Lists business rules, either full memberships or day tickets, and opens a detail screen when a
 * row is tapped. The private constructor registers a click listener on the given ListView. That
 * listener reads the same list getView renders, builds an HTML description from the rule's fields
 * plus its price intervals, and starts ShowTextActivity with title, text and terms extras. getView
 * shows a title and either the period fee or the description on each row.
 */
package com.talrerex.hp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrerex.homeport.dataobjects.businesrules.BusinessRuleItem;
import com.talrerex.homeport.dataobjects.businesrules.DayTicketBusinessRuleItem;
import com.talrerex.homeport.dataobjects.businesrules.FullMemberBusinessRuleItem;
import com.talrerex.homeport.dataobjects.businesrules.PriceIntervalItem;
import com.talrerex.homeport.dataobjects.businesrules.PriceIntervalList;
import com.talrerex.homeport.util.App;
import com.talrerex.homeport.util.MyUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BusinessRulesAdapter extends ArrayAdapter<BusinessRuleItem> 
{
	private final Activity context;
	private ArrayList<BusinessRuleItem> list;
	
	/**
	 * The ListView must be the one this adapter feeds, since the click position indexes this
	 * adapter's list directly.
	 */
	public static BusinessRulesAdapter getInstance(Activity context, ArrayList<BusinessRuleItem> list, ListView lv)
	{
		return new BusinessRulesAdapter(context, list, lv);
	}
	
	private BusinessRulesAdapter(Activity context, ArrayList<BusinessRuleItem> list, ListView lv) 
	{
		super(context, R.layout.text_view, list);
		this.context = context;
		this.list = list;
		// The application context resolves the strings that label the HTML rows.
		final Context appContext = App.getContext();

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3)
			{
				BusinessRuleItem it = BusinessRulesAdapter.this.list.get(arg2);
				Intent intent = new Intent(getContext(), ShowTextActivity.class);
				// The name passes through Html.fromHtml to strip markup before
				// MyUtil.getTitleString, and a null name gives an empty title.
				String t = String.valueOf(Html.fromHtml("" + it.name));
				intent.putExtra("title", "" + (it.name != null ? MyUtil.getTitleString(t) : ""));
				String text = "";
				// Heading row for the interval table, dropped when the rule has no matching
				// intervals so no empty heading appears.
				String tarrifs = "<tr><td><b>" + appContext.getString(R.string.price_intervals) + "</b></td></tr>";
				if(it instanceof FullMemberBusinessRuleItem)
				{
					FullMemberBusinessRuleItem f = (FullMemberBusinessRuleItem)it;
					String pi = getPriceIntervals(f.id);
					if(pi.equals(""))
						tarrifs = "";
					// The interval table pi is appended after the main table closes, as a separate
					// second table.
					text = 	"<table><tr><td colspan='2'><b>" + appContext.getString(R.string.description) + "</b></td></tr>"+
							"<tr><td colspan='2'>" + (f.description != null ? f.description : "") + "</td></tr>"+
							"<tr><td><b>" + appContext.getString(R.string.contract_len) + "</b></td><td>" 
					+ f.defaultContractLength + "</td></tr>"+
							"<tr><td><b>" + appContext.getString(R.string.period_fee) + "</b></td><td>" 
					+ f.periodFee + "</td></tr>"+
							"<tr><td><b>" + appContext.getString(R.string.min_req_credit) + "</b></td><td>" 
					+ f.minCredit + "</td></tr>" +
							"<tr><td><b>" + appContext.getString(R.string.max_sim_rentals) + "</b></td><td>" 
					+ f.maxSimRentals +"</td></tr>" + tarrifs + "</table>"+pi; 
					intent.putExtra("text", text);
					intent.putExtra("usageTerms", f.usageTerms);
					intent.putExtra("showTerms", true);
				}
				else if(it instanceof DayTicketBusinessRuleItem)
				{
					DayTicketBusinessRuleItem d = (DayTicketBusinessRuleItem) it;
					String pi = getPriceIntervals(d.id);
					if(pi.equals(""))
						tarrifs = "";
					text = "<table><tr><td colspan='2'><b>" + appContext.getString(R.string.description) + "</b></td></tr>"+
							"<tr><td colspan='2'>" + (d.description != null ? d.description : "") + "</td></tr>"+
							"<tr><td><b>" + appContext.getString(R.string.prepaid_dur) + "</b></td><td>" 
					+ d.prepaidDuration + "</td></tr>"+
							"<tr><td><b>" + appContext.getString(R.string.prepaid_price) + "</b></td><td>" 
					+ d.prepaidPrice + "</td></tr>"+
							"<tr><td><b>" + appContext.getString(R.string.allow_ext) + "</b></td><td>" 
					+ (d.allowExtension ? appContext.getString(R.string.yes) : appContext.getString(R.string.no)) + "</td></tr>" +
							"<tr><td><b>" + appContext.getString(R.string.max_sim_rentals) + "</b></td><td>" 
					+ d.maxSimRentals + "</td></tr>" + tarrifs + "</table>"+pi; 
					intent.putExtra("text", text);
					intent.putExtra("usageTerms", d.usageTerms);
					intent.putExtra("showTerms", true);
				}
				// A rule of any other type reaches here with only the title extra set.
				getContext().startActivity(intent);
			}

			// Scans a copy of the shared PriceIntervalList from cloneList and keeps intervals
			// whose full_br_id equals id, one row each with length and price; both rule types are
			// matched on this field. Matches are wrapped in a table, and no match returns an empty
			// string, which the callers test.
			private String getPriceIntervals(int id)
			{
				PriceIntervalList p = PriceIntervalList.getInstance();
				ArrayList<PriceIntervalItem> pList = p.cloneList();
				String ret = "";
				for(int i = 0;i < pList.size();i++)
				{
					PriceIntervalItem it = pList.get(i);
					if(it.full_br_id == id)
					{
                        ret += "<tr><td>" + appContext.getString(R.string.pi_duration) + "</td><td>" + it.length + "</td><td>" +
                                appContext.getString(R.string.pi_price) + "</td><td>" + it.price + "</td></tr>";
					}
				}
				if(!ret.equals(""))
					ret = "<table>"+ret+"</table>";
				return ret;
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rowView = convertView;
		
		if(rowView == null) 
		{
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.business_rule_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.text1 = (TextView) rowView.findViewById(R.id.textView1);
			viewHolder.text2 = (TextView) rowView.findViewById(R.id.textView2);
			
			rowView.setTag(viewHolder);
		}
		
		// New and recycled rows both carry a holder in the tag, so reading it after the branch
		// covers both cases.
		ViewHolder holder = (ViewHolder)rowView.getTag();
		
		BusinessRuleItem bus = list.get(position);
		if(bus instanceof FullMemberBusinessRuleItem)
		{
			FullMemberBusinessRuleItem f = (FullMemberBusinessRuleItem) bus;
			if(f.name != null)
			{
				String t = String.valueOf(Html.fromHtml("" + f.name));
				holder.text1.setText(MyUtil.getTitleString(t));
			}
			// A zero fee clears text2, so a recycled row shows no earlier row's fee.
			if(f.periodFee != 0)
			{
				// The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 12.5
				// shows "12.5", 10.0 shows "10" and 3.456 shows "3.46".
				DecimalFormat df = new DecimalFormat("#.##"); 
				holder.text2.setText(df.format(f.periodFee) + " " + context.getString(R.string.default_currency));
			}
			else
			{
				holder.text2.setText("");
			}
		}
		else
		{
			// Every item that is not a full-member rule is cast to a day-ticket rule here; its
			// type becomes the title and its description the second line.
			DayTicketBusinessRuleItem d = (DayTicketBusinessRuleItem) bus;
			holder.text1.setText("" + d.type);
			if(d.description != null)
			{
				holder.text2.setText(d.description);
			}
		}
		
		return rowView;
	}
	
	static class ViewHolder 
	{
		public TextView text1;
		public TextView text2;
		public TextView text3;
	  }
}
