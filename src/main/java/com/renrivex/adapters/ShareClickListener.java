/*
 * Callback that receives the record whose share button was tapped.
 */
package com.renrivex.adapters;

import com.renrivex.models.records.Record;

public interface ShareClickListener {
    void onShare(Record record);
}
