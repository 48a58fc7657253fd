// Stands in for the host's library: a loaded table, read cell by cell.
package net.ralsania.datatable;

import org.jspecify.annotations.Nullable;

public interface IDataTable {

    DataTableMeta getMetaData();

    int getRowCount();

    @Nullable Object getValue(int aRow, int aColumn);
}
