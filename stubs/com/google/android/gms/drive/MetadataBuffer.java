/* Stand-in for Play Services Drive (not served): the listed children of a folder. */
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MetadataBuffer implements Iterable<Metadata> {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }

    public void release() {
        items.clear();
    }
}
