// Stands in for the host's library: the cells of one column, held in memory.
package net.ralsania.datatable.impl;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class CachedDataTableColumn {

    private final List<@Nullable Object> elements = new ArrayList<>();

    public void addElement(@Nullable Object aElement) {
        elements.add(aElement);
    }

    public @Nullable Object getElement(int aRow) {
        return elements.get(aRow);
    }

    public int size() {
        return elements.size();
    }
}
