// Stands in for the host's library: a column's name, type and label.
package net.ralsania.datatable;

import lombok.Value;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

@Value
public class DataTableColumnMeta {
    String name;
    DataValueType type;
    @Nullable String label;

    public static class Builder {
        private final String name;
        private final DataValueType type;
        private @Nullable String label;

        public Builder(String aName, DataValueType aType) {
            this.name = aName;
            this.type = aType;
        }

        public Builder label(String aLabel) {
            this.label = aLabel;
            return this;
        }

        public DataTableColumnMeta build() {
            return new DataTableColumnMeta(name, type, label);
        }
    }
}
