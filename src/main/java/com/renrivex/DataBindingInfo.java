/*
 * Declares an empty public class with no members or behavior.
 */
package com.renrivex;

public class DataBindingInfo
{
}
