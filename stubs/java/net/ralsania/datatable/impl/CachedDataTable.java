// Stands in for the host's library: a table whose columns are held in memory.
package net.ralsania.datatable.impl;

import java.util.List;

import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

@RequiredArgsConstructor
public class CachedDataTable implements IDataTable {

    private final DataTableMeta metaData;
    private final List<CachedDataTableColumn> columns;

    @Override
    public DataTableMeta getMetaData() {
        return metaData;
    }

    @Override
    public int getRowCount() {
        return columns.isEmpty() ? 0 : columns.get(0).size();
    }

    @Override
    public @Nullable Object getValue(int aRow, int aColumn) {
        return columns.get(aColumn).getElement(aRow);
    }
}
