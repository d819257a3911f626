/*
 * Lazily created, shared SimpleDateFormat fixed to the pattern yyyy-MM-dd'T'HH:mm:ss, with no time
 * zone or fractional seconds.
 */
package com.talrerex.homeport.util;

import java.text.SimpleDateFormat;

public class MyDateFormat extends SimpleDateFormat {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static MyDateFormat instance;

    private MyDateFormat(){

    }

    public static MyDateFormat getSharedInstance(){

        if(instance == null){

            instance = new MyDateFormat();
            // The pattern is applied once, at creation, so every caller gets the same instance
            // with the same pattern.
            instance.applyPattern(DATE_FORMAT);
        }
        return instance;
    }

}
