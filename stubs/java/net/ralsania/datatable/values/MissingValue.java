// Stands in for the host's library: a cell without a value, or with one that could not be read.
package net.ralsania.datatable.values;

public enum MissingValue {
    MIS, MIS_ERROR
}
