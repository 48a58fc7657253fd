// Stands in for the host's library: what a host calls to open a library and list its members.
package net.ralsania.datatable.library;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;

import org.jspecify.annotations.Nullable;

public interface ILibraryProvider {

    static Property libraryNameProperty(URI aUri, @Nullable FileInfo aFileInfo, String aDefault) {
        return new Property("Library Name", "Name of the library", aDefault, false);
    }

    static String resolveLibraryName(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties,
            String aDefault) {
        String name = aProperties.get(libraryNameProperty(aUri, aFileInfo, aDefault));
        return name != null && !name.isBlank() ? name : aDefault;
    }

    List<FileInfo> getSupportedFileInfos();

    List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo);

    @Nullable IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException;

    @Nullable IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties)
            throws IOException;

    Stream<? extends ILibraryMember> provideLibraryMembers(IDataTableLibrary aLibrary) throws IOException;

    Stream<? extends DataTableColumnMeta> provideLibraryMemberColumns(ILibraryMember aMember) throws IOException;

    @Nullable Object getLibraryAttribute(IDataTableLibrary aLibrary, @Nullable String aAttributeKey);
}
