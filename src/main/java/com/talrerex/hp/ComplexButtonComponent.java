/*
 * A menu button with a large label, a small label, an image and a chronometer, filled from XML
 * attributes when inflated. correctWidth separately shrinks a given text view's font until its
 * text fits a width.
 */
package com.talrerex.hp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrerex.homeport.util.LayoutedTextView;

public class ComplexButtonComponent extends LinearLayout
{
	LayoutedTextView tvBig;
	TextView tvSmall;
	ImageView img;
	Context context;
	Chronometer chronometer;
	
	public ComplexButtonComponent(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		this.context = context;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.menu_complex_button, this);
        setGravity(Gravity.CENTER);

		tvBig = (LayoutedTextView)findViewById(R.id.textViewBig);
		tvSmall = (TextView) findViewById(R.id.textViewSmall);
		img = (ImageView)findViewById(R.id.imgView);
		chronometer = (Chronometer)findViewById(R.id.chronometer);

        // Styleable indices are 0 for the drawable, 1 for the big label, 2 for the small label and
        // 3 for the chronometer's initial text, and none is applied in the layout editor.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ComplexButtonComponent);
        CharSequence s1 = a.getString(1);
        CharSequence s2 = a.getString(2);
        CharSequence s3 = a.getString(3);
        if(!isInEditMode())
        {
            if (s1 != null)
            {
                tvBig.setText(s1);
            }
            if (s2 != null)
            {
                tvSmall.setText(s2);
            }
            if(s3 != null)
            {
                chronometer.setText(s3);
            }
            Drawable drawable = a.getDrawable(0);
            if(drawable != null)
            {
                img.setImageDrawable(drawable);
            }
            a.recycle();
        }
	}

    /**
     * Lowers the size one pixel at a time, re-measuring the text bounds with the view's typeface,
     * until the width is at most desiredWidth. At size 40 with a width of 130 against 100, it
     * tries 39, 38 and so on and stops at the first size that fits. Text that already fits keeps
     * its size.
     */
    public void correctWidth(TextView textView, int desiredWidth)
    {
        Paint paint = new Paint();
        Rect bounds = new Rect();

        paint.setTypeface(textView.getTypeface());
        float textSize = textView.getTextSize();
        paint.setTextSize(textSize);
        String text = textView.getText().toString();
        paint.getTextBounds(text, 0, text.length(), bounds);

        while (bounds.width() > desiredWidth)
        {
            textSize--;
            paint.setTextSize(textSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
        }
        // getTextSize reports pixels, so the result is set in pixels to keep the same unit.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
