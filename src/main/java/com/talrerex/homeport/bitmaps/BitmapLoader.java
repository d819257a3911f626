package com.talrerex.homeport.bitmaps;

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

	public static boolean cancelPotentialWork(int index, ImageView imageView)
	{
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if(bitmapWorkerTask != null)
		{
			// A data value of 0 counts as "not yet set", so a request for resId 0 never matches a
			// running task and always restarts it.
			final int bitmapData = bitmapWorkerTask.getData();
			// If bitmapData is not yet set or it differs from the new data
			if(bitmapData == 0 || bitmapData != index)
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
