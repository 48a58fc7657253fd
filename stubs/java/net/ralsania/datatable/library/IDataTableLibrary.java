// Stands in for the host's library: a library of tables.
package net.ralsania.datatable.library;

import java.net.URI;

public interface IDataTableLibrary {

    URI getUri();

    String getName();
}
