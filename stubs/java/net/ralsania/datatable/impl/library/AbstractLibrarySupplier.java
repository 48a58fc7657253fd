// Stands in for the host's library: the base of a supplier that hands out library providers.
package net.ralsania.datatable.impl.library;

import java.net.URI;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

@RequiredArgsConstructor
public abstract class AbstractLibrarySupplier {

    @Getter
    private final List<FileInfo> supportedFileInfos;

    public abstract boolean canProvideFor(URI aUri, @Nullable FileInfo aFileInfo);

    public abstract @Nullable ILibraryProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo);
}
