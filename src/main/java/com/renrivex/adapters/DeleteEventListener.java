package com.renrivex.adapters;

import android.support.annotation.NonNull;

import com.renrivex.models.records.Record;

/**
 * The interface which helps to notify user about new records delete.
 */
public interface DeleteEventListener {
    /**
     * Call it if {@link Record} was deleted.
     *
     * @param removedRecord record which was removed
     */
    void onDelete(@NonNull final Record removedRecord);
}
