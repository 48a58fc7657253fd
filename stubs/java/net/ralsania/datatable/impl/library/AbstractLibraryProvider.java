// Stands in for the host's library: the base of a library provider.
package net.ralsania.datatable.impl.library;

import net.ralsania.datatable.library.ILibraryProvider;

public abstract class AbstractLibraryProvider implements ILibraryProvider {
}
