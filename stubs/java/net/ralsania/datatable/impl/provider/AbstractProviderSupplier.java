// Stands in for the host's library: the base of a supplier that hands out table providers.
package net.ralsania.datatable.impl.provider;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

public abstract class AbstractProviderSupplier {

    protected AbstractProviderSupplier(List<FileInfo> aSupportedFileInfos) {
        // the host asks each supplier by canProvideFor / getProvider; the list is not read here
    }

    public abstract @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo);
}
