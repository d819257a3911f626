package com.talrerex.homeport.bitmaps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Placeholder drawable that an ImageView shows while its BitmapWorkerTask runs; it remembers the
 * task, so a new request for the same view can find and cancel it.
 */
public class AsyncDrawable extends BitmapDrawable
{
	/**
	 * Weak, so a finished or abandoned task can be collected while the view still shows this
	 * placeholder.
	 */
	private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

	public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask)
	{
		super(res, bitmap);
		bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
	}

	/**
	 * Null once the task has been collected.
	 */
	public BitmapWorkerTask getBitmapWorkerTask()
	{
		return bitmapWorkerTaskReference.get();
	}
}
