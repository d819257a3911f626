/*
 * A menu button that inflates a text-and-image layout into itself, centres it and fills the label
 * and icon from its XML attributes.
 */
package com.talrerex.hp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ButtonComponent extends LinearLayout
{
	TextView tv;
	ImageView iv;
	Context context;
	
	public ButtonComponent(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		this.context = context;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.menu_button, this);
        setGravity(Gravity.CENTER);

		tv = (TextView)findViewById(R.id.textView);
		iv = (ImageView)findViewById(R.id.imgView);
		
		// Styleable index 0 is the label and index 1 the drawable, and both are applied, and the
		// array recycled, only outside the layout editor.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonComponent);
		CharSequence s = a.getString(0);
		if(!isInEditMode())
		{
			if(s != null)
			{
				tv.setText(s);
			}
			Drawable drawable = a.getDrawable(1);
			if(drawable != null)
			{
				iv.setImageDrawable(drawable);
			}
			a.recycle();
		}
		
		
	}
}
