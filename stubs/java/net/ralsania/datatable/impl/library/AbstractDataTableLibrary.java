// Stands in for the host's library: the base of a library.
package net.ralsania.datatable.impl.library;

import java.net.URI;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.IDataTableLibrary;

import org.jspecify.annotations.Nullable;

@Getter
@RequiredArgsConstructor
public abstract class AbstractDataTableLibrary implements IDataTableLibrary {

    private final String name;
    private final String description;
    private final URI uri;
    private final @Nullable FileInfo fileInfo;

    public abstract String getType();
}
