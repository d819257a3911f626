package com.talrerex.homeport.bitmaps;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.talrerex.hp.IndexActivityCommon;

import java.lang.ref.WeakReference;

/**
 * Decodes one drawable resource at w x h off the UI thread, stores it in IndexActivityCommon.sIcons
 * under cacheId and shows it in the ImageView, if that view still waits for this task.
 */
public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap>
{
	private final WeakReference<ImageView> imageViewReference;
	private final int cacheId;
	private final int w;
	private final int h;
	/**
	 * The resource id being decoded; 0 until doInBackground starts.
	 */
	private int data = 0;

	public BitmapWorkerTask(ImageView imageView, int cacheId, int w, int h)
	{
		// A weak reference lets the view be collected while the task still runs.
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.cacheId = cacheId;
		this.w = w;
		this.h = h;
	}

	public int getData()
	{
		return data;
	}

	@Override
	protected Bitmap doInBackground(Integer... params)
	{
		// Stored before decoding starts, so getData() reports the resource while it is being
		// decoded.
		data = params[0];
		return BitmapLoader.loadBitmap(data, w, h);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		// A cancelled task or a failed decode leaves both the cache and the view untouched.
		if(isCancelled() || bitmap == null)
		{
			return;
		}
		// The cache is filled even when the view is gone or now waits for another task.
		IndexActivityCommon.sIcons.put(cacheId, bitmap);

		final ImageView imageView = imageViewReference.get();
		if(imageView != null)
		{
			// A later request for the same view replaces its AsyncDrawable, and this result is
			// then not shown.
			final Drawable drawable = imageView.getDrawable();
			if(drawable instanceof AsyncDrawable && ((AsyncDrawable) drawable).getBitmapWorkerTask() == this)
			{
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
