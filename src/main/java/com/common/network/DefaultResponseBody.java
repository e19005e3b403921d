package com.common.network;

/**
 * The speech service's answer; only the recognised text is read.
 */
public class DefaultResponseBody {
    public String text;
}
