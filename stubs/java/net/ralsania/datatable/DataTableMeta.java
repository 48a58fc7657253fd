// Stands in for the host's library: a table's URI, name, label and columns.
package net.ralsania.datatable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import lombok.Value;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

@Value
public class DataTableMeta {
    @Nullable URI uri;
    @Nullable String name;
    @Nullable String label;
    List<DataTableColumnMeta> columns;

    public static class Builder {
        private @Nullable URI uri;
        private @Nullable String name;
        private @Nullable String label;
        private final List<DataTableColumnMeta.Builder> columns = new ArrayList<>();

        public Builder table(URI aUri, String aName) {
            this.uri = aUri;
            this.name = aName;
            return this;
        }

        public Builder label(@Nullable String aLabel) {
            this.label = aLabel;
            return this;
        }

        public DataTableColumnMeta.Builder addColumn(String aName, DataValueType aType) {
            DataTableColumnMeta.Builder column = new DataTableColumnMeta.Builder(aName, aType);
            columns.add(column);
            return column;
        }

        public DataTableMeta build() {
            return new DataTableMeta(uri, name, label, columns.stream().map(DataTableColumnMeta.Builder::build).toList());
        }
    }
}
