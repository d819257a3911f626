/*
 * Static helpers for time and date text, rounding, Java object serialization, network and location
 * checks, screen corner zones and trimmed display strings. Many of them read resources,
 * preferences or system services through App.getContext(), so they rely on the application's
 * onCreate having run first. The two date helpers share the single MyDateFormat instance, so they
 * parse and format with the same pattern.
 */
package com.talrerex.homeport.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.talrerex.hp.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class MyUtil {
    public static final float ALPHA = 1.0f;
    public static final float BUTTON_ALPHA = 0.3f;
    public static final float LIST_ITEM = 0.9f;


    /**
     * Values for the space argument of getContactItemAndSpace.
     */
    public static final int AFTER = 1;
    public static final int BEFORE = 2;
    public static final int NONE = 3;

    /**
     * Funkce prevede casovy udaj na retezec hh:mm:ss
     * @param timeInMilliSecs cas v milisec
     */
    public static String getTimeString(long timeInMilliSecs) {
        String ret = "";
        // Zero or negative input gives an empty string. Hours are not wrapped at 24, so 90061000
        // ms gives 25:01:01.
        if (timeInMilliSecs>0) {
            // Builds the format string %02d, which pads each part to two digits.
            String format = String.format("%%0%dd", 2);
            long secs = timeInMilliSecs / 1000;
            String seconds = String.format(format, secs % 60);
            String minutes = String.format(format, (secs % 3600) / 60);
            String hours = String.format(format, secs / 3600);
            ret = hours + ":" + minutes + ":" + seconds;
        }
        return ret;
    }

    /**
     * Rounds half-even at the given decimal place using the float's exact binary value, so
     * round(2.5f, 0) gives 2.0 and round(3.5f, 0) gives 4.0. Converting back to float can still
     * leave a value that does not print as that exact decimal.
     */
    public static float round(float d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(d);
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_EVEN);
        return bd.floatValue();
    }

    /**
     * Uses Java serialization into an in-memory buffer. An object that is not serializable raises
     * NotSerializableException, which is an IOException, so the method returns null.
     */
    public static byte[] serializeObj(final Object object) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(stream);
            out.writeObject(object);
            out.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write returns null, not the truncated stream.
            return null;
        }
        return stream.toByteArray();
    }

    /**
     * Null input gives null, and any read or class-lookup failure is printed and also gives null.
     * The cast to T is unchecked, so a wrong type only shows up as a ClassCastException where the
     * caller uses the result.
     */
    public static <T extends Serializable> T deserializeObj(byte[] bytes) {
        T obj = null;
        if (bytes == null) return null;
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        try {
            ObjectInputStream in = new ObjectInputStream(stream);
            obj = (T) in.readObject();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return obj;
    }



    /**
     * True only when the mobile or the Wi-Fi network info reports CONNECTED; other network types
     * are not checked. Any exception, for example from a null context before onCreate, gives
     * false.
     */
    public static boolean isNetworkOnline() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) App.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
                    status= true;
            }
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return status;

    }

    /**
     * Reads the language from the app's private, package-named preferences under the key held in
     * the locale string resource. When no value is stored, it falls back to the default_lang
     * resource.
     */
    public static String getLanguageCode() {
        Context ctx = App.getContext();
        SharedPreferences prefs = ctx.getSharedPreferences(
                ctx.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(ctx.getString(R.string.locale), ctx.getString(
                R.string.default_lang));
    }

    /**
     * Returns the text after the last slash of the URL path, so a path /a/b.html gives b.html and
     * a path ending in a slash gives an empty string. Input that cannot be parsed as a URL is
     * returned unchanged.
     */
    public static String getPageFromURL(String aURL) {
        URL url = null;
        try {
            url = new URL(aURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url != null ? url.getPath().substring(url.getPath().lastIndexOf("/")+1):aURL;
    }

    /**
     * Splits the raw query on & without decoding, so a=1&b=2 yields a=1 and b=2. A malformed URL
     * returns null, while a URL without a query returns an empty array.
     */
    public static String[] getQueriesFromUrl(String aURL) {
        URL url = null;
        String[] queries = null;
        try {
            url = new URL(aURL);
            // A URL without a query gives no parts.
            queries = url.getQuery() != null ? url.getQuery().split("&") : new String[0];
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return queries;
    }


    /**
     *
     * @param touchPosition array of the touchEvent coordinates (2 touches)
     * @return true if two fingers are at the same position, left and right (nezalezi na poradi)
     */
    public static boolean inPosition(float[][] touchPosition) {
        // Expects at least two points, each given as x at index 0 and y at index 1.
        DisplayMetrics dm = App.getContext().getResources().getDisplayMetrics();
        int maxX = dm.widthPixels;
        int maxY = dm.heightPixels;
        // The zones are the top 20% of the screen height in the leftmost and rightmost 25% of the
        // width. On a 1080x1920 display, rectA spans x 0 to 270 and rectB spans x 810 to 1080,
        // both over y 0 to 384. Rect.contains excludes the right and bottom edges.
        double maxRightX = 0.25;
        double maxHeightY = 0.20;

        Rect rectA = new Rect();
        rectA.set(0, 0, (int)(maxX * maxRightX), (int)(maxY * maxHeightY));

        Rect rectB = new Rect();
        rectB.set((int)(maxX * (1.0 - maxRightX)), 0, maxX, (int)(maxY * maxHeightY));

        // first finger left and second right, or the other way round
        return (rectA.contains((int) touchPosition[0][0], (int) touchPosition[0][1])
                && rectB.contains((int) touchPosition[1][0], (int) touchPosition[1][1]))
                || (rectB.contains((int) touchPosition[0][0], (int) touchPosition[0][1])
                && rectA.contains((int) touchPosition[1][0], (int) touchPosition[1][1]));
    }

    /**
     * Uses the same right-hand zone as inPosition, tested for a single point.
     */
    public static boolean atRight(float[] position) {
        DisplayMetrics dm = App.getContext().getResources().getDisplayMetrics();
        int maxX = dm.widthPixels;
        int maxY = dm.heightPixels;
        double maxRightX = 0.25;
        double maxHeightY = 0.20;

        Rect rectB = new Rect();
        rectB.set((int)(maxX * (1.0 - maxRightX)), 0, maxX, (int)(maxY * maxHeightY));
        return rectB.contains((int) position[0], (int) position[1]);
    }

    /**
     * Uses the same left-hand zone as inPosition, tested for a single point.
     */
    public static boolean atLeft(float[] position) {
        DisplayMetrics dm = App.getContext().getResources().getDisplayMetrics();
        int maxX = dm.widthPixels;
        int maxY = dm.heightPixels;
        double maxRightX = 0.25;
        double maxHeightY = 0.20;

        Rect rectA = new Rect();
        rectA.set(0, 0, (int)(maxX * maxRightX), (int)(maxY * maxHeightY));
        return rectA.contains((int) position[0], (int) position[1]);
    }

    /**
     * Scales density-independent pixels by the current display density, so 48 dp at density 2.0
     * gives 96.0 px.
     */
    public static float getPxFromDp(int dimen) {
        Resources r = App.getContext().getResources();
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dimen, r.getDisplayMetrics()
        );
    }

    public static int getDpiDependentMarkerDim() {
        DisplayMetrics dm = App.getContext().getResources().getDisplayMetrics();
        int dpi = dm.densityDpi;
        // The switch has only a default branch, so every density returns 48.
        switch (dpi) {
            default:
                return 48;
        }
    }

    public static String getCurrency() {
        Locale l = Locale.getDefault();
        String ret = "";
        // Chooses the currency from the default locale's language only, not its country. A
        // language outside the listed cases, such as es, gives an empty string.
        switch(l.getLanguage()) {
            case "de":
            case "fr":
            case "sk":
                ret = "EUR";
                break;
            case "ar":
                ret = "SAR";
                break;
            case "cs":
                ret = "CZK";
                break;
            case "en":
                ret = "GBP";
                break;
            case "kk":
                ret = "KZT";
                break;
            case "pl":
                ret = "PLN";
                break;
            case "ru":
                    ret = "RUB";
                    break;
        }
        return ret;
    }

    public static String getPreviewString(String str) {
        // Cuts the text to the chars_before_more integer resource and, only when it was cut,
        // appends " ... " plus the localized more label inside a span. With a limit of 10, a
        // 15-character string keeps its first 10 characters.
        int maxLen = App.getContext().getResources().getInteger(R.integer.chars_before_more);
        int realLen = str.length();
        return str.substring(0, realLen > maxLen ? maxLen : realLen) +
                (realLen > maxLen ? " ... <span>" + App.getContext().getString(R.string.more) + "</span>" : "");
    }

    public static String getTitleString(String str) {
        int realLen = str.length();
        // Fixed limit of 50: a 60-character title becomes its first 50 characters plus " ...",
        // while a 50-character title is returned whole.
        int maxLen = 50;
        return str.substring(0, realLen > maxLen ? maxLen : realLen) +
                (realLen > maxLen ? " ..." : "");
    }

    public static Date dateFromString(String dateString) {
        Date date = null;
        if (dateString != null) {
            // Keeps at most 19 characters, the length of text in the yyyy-MM-ddTHH:mm:ss form, so
            // trailing fractions or zone suffixes are dropped. The rest is parsed in the default
            // time zone, and null or unparsable input gives null.
            String customString = dateString.length() > 19 ?
                    dateString.substring(0, 19) :
                    dateString;
            try {
                date = MyDateFormat.getSharedInstance().parse(customString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    public static String stringFromDate(Date date) {
        String stringDate = "";
        // Output uses the same shared pattern without a zone, and null gives an empty string
        // rather than null.
        if (date != null) {
            stringDate = MyDateFormat.getSharedInstance().format(date);
        }
        return stringDate;
    }

    /**
     * Determine if the device is a tablet (i.e. it has a large screen).
     *
     * @param context The calling context.
     *
     * @return true or false
     */

    public static boolean isTablet(Context context) {
        // Masks the screen-size bits and compares them with LARGE, so both large and xlarge
        // layouts count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Location getUsersLocation(LocationManager service, float defLatitude, float defLongtitude) {
        // Tries the last known GPS fix, then network, then passive. None of these requests a new
        // fix, so the result may be old.
        Location l = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (l==null) {
            l = service.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (l==null) l = service.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        //maybe service is not available, we will use default coordinates
        if (l==null) {
            // When every provider returns null, builds a location tagged as network from the given
            // defaults. It also shows a long toast, so the caller must be on a thread that can
            // show one.
            l = new Location(LocationManager.NETWORK_PROVIDER);
            l.setLatitude(defLatitude);
            l.setLongitude(defLongtitude);
            Toast.makeText(App.getContext(), App.getContext().getString(R.string.pos_error), Toast.LENGTH_LONG).show();
        }
        return l;
    }

    public static int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name. An identifier of 0 means it
        // was not found, and the method then returns 0.
        int resourceId = App.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = App.getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static String getTimeInterval(int mins) {
         int hours = mins / 60;
        int mms = mins % 60;
        int days = mins/(24*60);
        int hours2 = mins % (24*60)/60;

        String ret;
        // Under an hour it shows minutes, so 45 gives 45m. Under a day it shows hours plus any
        // leftover minutes, so 125 gives 2h5m and 120 gives 2h. From 1440 on it shows whole days
        // only, so 3000 gives "2 d" with a space.
        if (mins < 60) {
            ret = mins + "m";
        } else if (mins < (60*24)) {
            ret = hours + "h" + (mms>0?mms+"m":"");
        } else {
            ret = days + " d";
        }
        return ret;
    }

    public static String getContactItemAndSpace(String item, int space) {
        // Null or empty items give an empty string. Otherwise one space is added before for BEFORE
        // or after for AFTER, and none for any other value, so ("x", AFTER) gives "x ".
        return ((item != null && !item.isEmpty())
                ?
                ((space==BEFORE?" ":"")+
                item +
                        (space==AFTER?" ":""))
                :
                "");
    }
}
