// Stands in for the host's library: collects rows and fills a table's columns slice by slice.
package net.ralsania.datatable.impl.provider;

import java.util.ArrayList;
import java.util.List;

import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.CachedDataTable;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.ILoadingProgressListener;

import org.jspecify.annotations.Nullable;

public abstract class AbstractTableDataParser<T> {

    private final DataTableMeta meta;
    private final List<CachedDataTableColumn> columns = new ArrayList<>();
    private final List<T> rowSlice = new ArrayList<>();
    @Setter
    private int rowSliceSize = 1000;

    protected AbstractTableDataParser(IDataTableProvider aProvider, DataTableMeta aMeta,
            @Nullable ILoadingProgressListener aListener) {
        this.meta = aMeta;
        aMeta.getColumns().forEach(c -> columns.add(new CachedDataTableColumn()));
    }

    public void addDataRow(T aRow) {
        rowSlice.add(aRow);
        if (rowSlice.size() >= rowSliceSize) {
            flushSlice();
        }
    }

    public IDataTable completeTable() {
        flushSlice();
        return new CachedDataTable(meta, columns);
    }

    private void flushSlice() {
        for (int i = 0; i < columns.size(); i++) {
            addData2Column(rowSlice, i, meta.getColumns().get(i), columns.get(i));
        }
        rowSlice.clear();
    }

    protected abstract void addData2Column(List<T> aRowSlice, int aColumnIndex, DataTableColumnMeta aMetaColumn,
            CachedDataTableColumn aDataColumn);
}
