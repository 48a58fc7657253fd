// Stands in for the host's library: the base of a table provider.
package net.ralsania.datatable.impl.provider;

import lombok.Getter;

import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.ILoadingProgressListener;

import org.jspecify.annotations.Nullable;

public abstract class AbstractDataTableProvider implements IDataTableProvider {

    @Getter
    private @Nullable ILoadingProgressListener loadingProgressListener;
}
