/*
 * Shows contracts as three-column list rows: rule name, valid-from date and valid-until date,
 * reusing row views through a tag-stored ViewHolder. The constructor also sets an item click
 * listener on the given ListView. That listener opens ShowTextActivity with an HTML table of the
 * contract's dates and the usage terms of the business rule whose externalId matches the
 * contract's businessRuleExtId. Instances are created only through getInstance.
 */
package com.talrerex.hp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrerex.homeport.dataobjects.businesrules.BusinessRuleItem;
import com.talrerex.homeport.dataobjects.userinfo.ContractItem;
import com.talrerex.homeport.util.App;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MyContractsAdapter extends ArrayAdapter<ContractItem> {
	private DateFormat df = new SimpleDateFormat("dd/MM/yyyy"); 
	private final Activity context;
	private ArrayList<ContractItem> list;
	private ArrayList<BusinessRuleItem> busList;
	
	/**
	 * The same list goes to the superclass and to the field, so getView and the click listener
	 * read the entries that the adapter counts.
	 */
	private MyContractsAdapter(Activity context, ArrayList<ContractItem> list, 
		ArrayList<BusinessRuleItem> busList, ListView lv) {
		super(context, R.layout.three_list_item_layout, list);
		this.context = context;
		this.list = list;
		// Strings for the detail text come from the application context.
		final Context appContext = App.getContext();
		this.busList = busList;
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					// position is used directly as an index into the adapter's list.
					ContractItem it = list.get(position);
					BusinessRuleItem b = null;
					
					Intent intent = new Intent(MyContractsAdapter.this.getContext(), ShowTextActivity.class);
					intent.putExtra("title", "" + it.businessRuleName);					
					// A row is added only for each non-null date, so with both dates null the text
					// is just an empty table.
					String text = "<table>";
                    if (it.validFrom != null)
						text += ("<tr><td><b>" + appContext.getString(R.string.valid_from) + "</b></td><td>" + df.format(it.validFrom) + "</td></tr>");
                    if (it.validUntil != null)
						text += ("<tr><td><b>" + appContext.getString(R.string.valid_until) + "</b></td><td>" + df.format(it.validUntil) + "</td></tr>");
					text += "</table>";					
					
					String usageTerms = "";
					// Stops at the first rule whose externalId matches; with no match usageTerms
					// stays an empty string.
					for (int i = 0; i < busList.size(); i++) {
						b = busList.get(i);
						if (b.externalId.equals(it.businessRuleExtId)) {
							usageTerms = b.usageTerms;
							break;
						}
					}
					intent.putExtra("text", text);
					intent.putExtra("usageTerms", usageTerms);
					intent.putExtra("showTerms", true);					
					MyContractsAdapter.this.getContext().startActivity(intent);					
			}			
		});
	}
	
	public static MyContractsAdapter getInstance(Activity context, ArrayList<ContractItem> list, 
			ArrayList<BusinessRuleItem> busList, ListView lv) {
			return new MyContractsAdapter(context, 
					list, busList, lv);
		}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;		
		// Inflation and the view lookups happen only for new rows; recycled rows reuse the
		// ViewHolder stored in their tag.
		if (rowView == null) {
		      LayoutInflater inflater = context.getLayoutInflater();
		      rowView = inflater.inflate(R.layout.three_list_item_layout, null);
		      ViewHolder viewHolder = new ViewHolder();
		      viewHolder.text1 = (TextView) rowView.findViewById(R.id.textView1);
		      viewHolder.text2 = (TextView) rowView.findViewById(R.id.textView2);
		      viewHolder.text3 = (TextView) rowView.findViewById(R.id.textView3);
		      rowView.setTag(viewHolder);
		}
		
		ViewHolder holder = (ViewHolder) rowView.getTag();
		ContractItem c =  list.get(position);		
		holder.text1.setText("" + c.businessRuleName);
		// Recycled rows still carry the previous contract's text, so the else branches clear the
		// date cells explicitly.
		if (c.validFrom != null)
			holder.text2.setText("" + df.format(c.validFrom));
		else
			holder.text2.setText("");
		if (c.validUntil != null)
			holder.text3.setText("" + df.format(c.validUntil));
		else
			holder.text3.setText("");
		return rowView;
	}
	
	static class ViewHolder {
	    public TextView text1;
	    public TextView text2;
	    public TextView text3;	    
	}	
}
