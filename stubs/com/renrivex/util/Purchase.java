/* Stand-in for the in-app billing helper (store not served): an owned product (none is ever owned). */
package com.renrivex.util;

public class Purchase {

    Purchase() {
    }
}
