// Stands in for the host's library: a table of a library.
package net.ralsania.datatable.library;

import java.net.URI;

import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

public interface ILibraryMember {

    IDataTableLibrary getLibrary();

    String getName();

    String getLabel();

    URI getUri();

    @Nullable FileInfo getFileInfo();
}
