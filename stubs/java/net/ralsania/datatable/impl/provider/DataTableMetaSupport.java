// Stands in for the host's library: builds a table's metadata.
package net.ralsania.datatable.impl.provider;

import java.net.URI;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

public class DataTableMetaSupport {

    private final DataTableMeta.Builder tableMeta = new DataTableMeta.Builder();

    public DataTableMetaSupport(@Nullable DataTableMeta aTemplate) {
        // the plug-in starts every table afresh (null); no template is copied
    }

    public void setTable(URI aUri) {
        String fragment = aUri.getFragment();
        String path = aUri.getPath() != null ? aUri.getPath() : "";
        setTable(aUri, fragment != null ? fragment : path.substring(path.lastIndexOf('/') + 1));
    }

    public void setTable(URI aUri, String aName) {
        tableMeta.table(aUri, aName);
    }

    public DataTableMeta.Builder getTableMeta() {
        return tableMeta;
    }

    public DataTableColumnMeta.Builder addColumn(String aName, DataValueType aType) {
        return tableMeta.addColumn(aName, aType);
    }
}
