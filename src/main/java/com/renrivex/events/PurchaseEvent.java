/*
 * Empty event type with no fields or methods, so its instances carry no data.
 */
package com.renrivex.events;

public class PurchaseEvent {

}
