// Stands in for the host's library: the base of a supplier that hands out table providers.
package net.ralsania.datatable.impl.provider;

import java.net.URI;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

@RequiredArgsConstructor
public abstract class AbstractProviderSupplier {

    @Getter
    private final List<FileInfo> supportedFileInfos;

    public abstract @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo);
}
