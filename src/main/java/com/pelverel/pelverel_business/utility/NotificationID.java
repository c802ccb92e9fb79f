package com.pelverel.pelverel_business.utility;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives a new id on every call, used both as notification id and PendingIntent request code.
 */
public class NotificationID {

    private static final AtomicInteger counter = new AtomicInteger(0);

    public static int getID() {
        return counter.incrementAndGet();
    }
}
