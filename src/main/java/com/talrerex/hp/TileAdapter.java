package com.talrerex.hp;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talrerex.homeport.util.HtmlStringDecorator;
import com.talrerex.homeport.util.HttpGetDrawableTask;

/**
 * Shows one row per title; texts and published are read by the same position, so they must be at
 * least as long as titles, and published may be null.
 */
public class TileAdapter extends ArrayAdapter<String> {
	
	private final Activity context;
	private final String[] titles;
	private final String[] texts;
	private final String[] published;
	protected static final String FAKE = "file:///android_asset/flags/";
	
	static class ViewHolder {
		public TextView text1;
		public TextView text2;
		public TextView text3;
	}

	public TileAdapter(Activity context, String[] titles, String[] texts, String[] published) {
		super(context, R.layout.news_preview, titles);
		this.context = context;
		this.titles = titles;
		this.texts = texts;
		this.published = published;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.news_preview, null);
			
			// configure view holder
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.text1 = (TextView) rowView.findViewById(R.id.textView1);
			viewHolder.text3 = (TextView) rowView.findViewById(R.id.textViewPublished);
			
			// The id is webView, but the view is cast to a TextView and used as one.
			viewHolder.text2 = (TextView) rowView.findViewById(R.id.webView);
			rowView.setTag(viewHolder);
		}

		// fill data
		final ViewHolder holder = (ViewHolder) rowView.getTag();
		HtmlStringDecorator hsd;
		try {
			
			if(titles[position] != null)	holder.text1.setText(Html.fromHtml(titles[position]));
			
			if(texts[position] != null){
				hsd = new HtmlStringDecorator();
				final String html = hsd.decorate(texts[position]);
				// Each inline image starts a download and returns null, so the text is first shown
				// without the image; the task gets the decorated html, so it can set the text
				// again. The tag tells the task whether the row still shows this html.
				holder.text2.setTag(html);
				holder.text2.setText(Html.fromHtml(html , new Html.ImageGetter(){

					@Override
					public Drawable getDrawable(String source) {
				       HttpGetDrawableTask downloader = new HttpGetDrawableTask(holder.text2, html);
						downloader.execute(new String[]{	source 	});
						return null;
					}
					
				}, null));
			}
			if(this.published != null && this.published[position] != null){
				holder.text3.setText(this.published[position]);
				holder.text3.setVisibility(View.VISIBLE);
			}else{
				// The view is reused, so a row with no date hides the field and a row that has a
				// date shows it again.
				holder.text3.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rowView;
	}

}
