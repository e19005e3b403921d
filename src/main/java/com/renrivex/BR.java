/*
 * Holds a single binding identifier constant whose value is zero.
 */
package com.renrivex;

public class BR
{
    public static final int _all = 0;
}
