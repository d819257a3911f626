package com.talrerex.homeport.util;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one inline image of an HTML text in the background and then sets the same HTML on the
 * text view again, this time with the downloaded image for that source. It is executed with the
 * image source (an absolute URL) as its only parameter.
 */
public class HttpGetDrawableTask extends AsyncTask<String, Void, Drawable> {
    private final TextView textView;
    private final String html;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible on the UI thread.
     */
    private String source;

    /**
     * html is compared with the view's tag when the task ends, so it must be the same string that
     * was set as the tag.
     */
    public HttpGetDrawableTask(TextView textView, String html) {
        this.textView = textView;
        this.html = html;
    }

    @Override
    protected Drawable doInBackground(String... params) {
        source = params[0];
        InputStream is = null;
        try {
            is = new URL(source).openStream();
            // The source also serves as the drawable's name; a stream that cannot be decoded gives
            // null, handled like a failed download.
            return Drawable.createFromStream(is, source);
        } catch (Exception e) {
            // A bad URL or a failed download leaves the text as it is, without the image.
            e.printStackTrace();
            return null;
        } finally {
            // Closed on every path, including a failed decode.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The image getter answers only for this task's source; any other image of the text stays
     * left out, as in the first rendering.
     */
    @Override
    protected void onPostExecute(final Drawable drawable) {
        // A text view tagged with other html has been reused for another text meanwhile.
        if (drawable == null || (textView.getTag() != null && !html.equals(textView.getTag()))) {
            return;
        }
        // Without bounds the drawable would be drawn with zero size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        textView.setText(Html.fromHtml(html, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String src) {
                return source.equals(src) ? drawable : null;
            }
        }, null));
    }
}
