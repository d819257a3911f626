package com.talrerex.homeport.bitmaps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.talrerex.homeport.util.App;
import com.talrerex.hp.IndexActivityCommon;

public class BitmapLoader
{
	/**
	 * Shows the shared placeholder tile at once and starts a background task for resId; when the
	 * same resId is already loading into this view, nothing new is started.
	 */
	public static void loadBitmap(int resId, ImageView imageView, int cacheId, int w, int h)
	{
		if(cancelPotentialWork(resId, imageView))
		{
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, cacheId, w, h);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(App.getContext().getResources(), IndexActivityCommon.sIcons.get(ImagesIdetificator.PLACEHOLDER_TILE_IMG), task);
			imageView.setImageDrawable(asyncDrawable);
			task.execute(resId);
		}
	}

	/**
	 * Decodes resId from the app's resources and returns it scaled to exactly w x h, or null when
	 * it cannot be decoded. It is first decoded at the largest power-of-two reduction that still
	 * covers w x h, so big images do not need a full-size bitmap in memory.
	 */
	public static Bitmap loadBitmap(int resId, int w, int h)
	{
		Resources res = App.getContext().getResources();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		int inSampleSize = 1;
		while(options.outWidth / (inSampleSize * 2) >= w && options.outHeight / (inSampleSize * 2) >= h)
		{
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
		if(bitmap == null)
		{
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	public static boolean cancelPotentialWork(int resId, ImageView imageView)
	{
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if(bitmapWorkerTask != null)
		{
			// A data value of 0 counts as "not yet set", so a request for resId 0 never matches a
			// running task and always restarts it.
			final int bitmapData = bitmapWorkerTask.getData();
			// If bitmapData is not yet set or it differs from the new data
			if(bitmapData == 0 || bitmapData != resId)
			{
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			}
			else
			{
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * @param imageView Any imageView
	 * @return Retrieve the currently active work task (if any) associated with
	 *         this imageView null if there is no such task
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
	{
		// A null view, or a view whose drawable is not an AsyncDrawable, has no running task.
		if(imageView != null)
		{
			final Drawable drawable = imageView.getDrawable();

			if(drawable instanceof AsyncDrawable)
			{
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}

		return null;
	}

}
