// Stands in for the host's library: the base of a supplier that hands out library providers.
package net.ralsania.datatable.impl.library;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

public abstract class AbstractLibrarySupplier {

    protected AbstractLibrarySupplier(List<FileInfo> aSupportedFileInfos) {
        // the host asks each supplier by canProvideFor / getProvider; the list is not read here
    }

    public abstract boolean canProvideFor(URI aUri, @Nullable FileInfo aFileInfo);

    public abstract @Nullable ILibraryProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo);
}
