// Stands in for the host's library: what a host calls to load a table.
package net.ralsania.datatable.provider;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.ILibraryMember;

import org.jspecify.annotations.Nullable;

public interface IDataTableProvider {

    @Nullable IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException;

    @Nullable IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties)
            throws IOException;

    @Nullable IDataTable provide(ILibraryMember aMember, @Nullable FileInfo aFileInfo,
            Map<Property, String> aProperties) throws IOException;

    DataTableMeta provideMetaData(URI aUri, @Nullable FileInfo aFileInfo) throws IOException;
}
