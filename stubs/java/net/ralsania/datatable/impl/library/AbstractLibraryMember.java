// Stands in for the host's library: the base of a library member.
package net.ralsania.datatable.impl.library;

import java.net.URI;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;

import org.jspecify.annotations.Nullable;

@Getter
@RequiredArgsConstructor
public abstract class AbstractLibraryMember implements ILibraryMember {

    private final IDataTableLibrary library;
    private final String name;
    private final String label;
    private final URI uri;
    @Setter
    private @Nullable FileInfo fileInfo;
}
