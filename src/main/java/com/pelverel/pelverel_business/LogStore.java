package com.pelverel.pelverel_business;

import android.util.Log;

import com.pelverel.pelverel_business.utility.Constants;

/**
 * Static on purpose: most callers reach it through a LogStore field that is never assigned.
 */
public class LogStore {

    public static void printLog(String tag, String level, String msg) {
        if (!Constants.PRINT_LOG)
            return;
        // android.util.Log throws on a null message, e.g. a null getLocalizedMessage()
        if (msg == null)
            msg = "null";
        if ("e".equals(level))
            Log.e(tag, msg);
        else
            Log.d(tag, msg);
    }
}
