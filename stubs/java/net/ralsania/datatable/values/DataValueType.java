// Stands in for the host's library: the type of a column's values.
package net.ralsania.datatable.values;

public enum DataValueType {
    STRING, LONG, BOOLEAN
}
