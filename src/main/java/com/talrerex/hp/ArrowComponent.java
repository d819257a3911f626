/*
 * A bar holding a left and a right arrow, each a text label paired with an image button. setUp
 * inflates the arrows layout once, from the constructor. Callers then choose which sides show and
 * attach listeners, and the enable and disable methods switch visibility and enabled state
 * together for one side.
 */
package com.talrerex.hp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ArrowComponent extends RelativeLayout
{
	Context context;
	TextView lefttv;
	TextView righttv;
	ImageButton ib1;
	ImageButton ib2;
	
	public ArrowComponent(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context = context;

		setUp();
	}
	
	/**
	 * The four view fields stay null until this has run, so every other method depends on it.
	 */
	public void setUp()
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout arrows_rel_layout = (RelativeLayout) inflater.inflate(R.layout.arrows, null);
		addView(arrows_rel_layout);
		
		lefttv = (TextView)arrows_rel_layout.findViewById(R.id.textView4);
		ib1 = (ImageButton)arrows_rel_layout.findViewById(R.id.imageButton1);
		righttv = (TextView)arrows_rel_layout.findViewById(R.id.textView5);
		ib2 = (ImageButton)arrows_rel_layout.findViewById(R.id.ImageButton21);
	}
	
	/**
	 * Shows both arrows. The left label and ib2 share listenerLeft, and the right label and ib1
	 * share listenerRight, so text and icon react alike.
	 */
	public void setTextsAndListeners(String textLeft, String textRight, OnClickListener listenerLeft, OnClickListener listenerRight)
	{
		enableRightArrow();
		enableLeftArrow();
		
		lefttv.setText("");
		lefttv.setOnClickListener(listenerLeft);
		ib2.setOnClickListener(listenerLeft);
		
		righttv.setText("");
		righttv.setOnClickListener(listenerRight);
		ib1.setOnClickListener(listenerRight);
	}
	
	/**
	 * Hides the right side and wires only the left; right-side listeners set by an earlier call
	 * stay on the hidden views.
	 */
	public void setTextsAndListeners(String textLeft, OnClickListener listenerLeft)
	{
		disableRightArrow();
		enableLeftArrow();
		
		lefttv.setText("");
		lefttv.setOnClickListener(listenerLeft);
		ib2.setOnClickListener(listenerLeft);
	}
	
	/**
	 * INVISIBLE keeps the hidden side's space, so the other arrow does not shift.
	 */
	public void disableRightArrow()
	{
		righttv.setEnabled(false);
		righttv.setVisibility(View.INVISIBLE);
		ib1.setEnabled(false);
		ib1.setVisibility(View.INVISIBLE);
	}
	
	public void enableRightArrow()
	{
		righttv.setEnabled(true);
		righttv.setVisibility(View.VISIBLE);
		ib1.setEnabled(true);
		ib1.setVisibility(View.VISIBLE);
	}
	
	public void enableLeftArrow()
	{
		lefttv.setEnabled(true);
		lefttv.setVisibility(View.VISIBLE);
		ib2.setEnabled(true);
		ib2.setVisibility(View.VISIBLE);
	}
	
	public void disableLeftArrow()
	{
		lefttv.setEnabled(false);
		lefttv.setVisibility(View.INVISIBLE);
		ib2.setEnabled(false);
		ib2.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The only setter here that writes the caller's text onto a label.
	 */
	public void setOnlyRight(String textRight, OnClickListener listenerRight)
	{
		disableLeftArrow();
		enableRightArrow();
		
		righttv.setText(textRight);
		righttv.setOnClickListener(listenerRight);
		ib1.setOnClickListener(listenerRight);
	}
}
