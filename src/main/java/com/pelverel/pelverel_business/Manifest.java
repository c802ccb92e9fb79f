/*
 * Holds the fully qualified C2D_MESSAGE permission name as a string constant.
 */
package com.pelverel.pelverel_business;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.pelverel.pelverel_business.permission.C2D_MESSAGE";
    }
}
