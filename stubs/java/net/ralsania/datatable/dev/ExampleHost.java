// Stands in for the data-table host: finds the plug-in's two suppliers and prints what they provide.
package net.ralsania.datatable.dev;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.ILibraryProvider;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.cdisc.CdiscApiProviderSupplier;
import net.ralsania.datatable.provider.cdisc.library.CdiscLibrarySupplier;

public final class ExampleHost {

    private static final URI LIBRARY_URI = URI.create("https://api.library.cdisc.org/api");
    private static final Map<Property, String> PROPERTIES = Map.of();

    private ExampleHost() {
    }

    public static void main(String[] aArgs) {
        try {
            if (aArgs.length == 0) {
                ILibraryProvider provider = libraryProvider();
                provider.provideLibraryMembers(library(provider))
                        .forEach(m -> System.out.println(m.getName() + "\t" + m.getLabel()));
            } else if (aArgs[0].contains("://")) {
                URI uri = URI.create(aArgs[0]);
                CdiscApiProviderSupplier supplier = new CdiscApiProviderSupplier();
                IDataTableProvider provider = require(supplier.getProvider(uri, CdiscApiProviderSupplier.FI_CDISC_TBL),
                        "No table provider for " + uri);
                print(require(provider.provide(uri, CdiscApiProviderSupplier.FI_CDISC_TBL, PROPERTIES),
                        "No table for " + uri));
            } else {
                ILibraryProvider libProvider = libraryProvider();
                ILibraryMember member = require(libProvider.provideLibraryMembers(library(libProvider))
                        .filter(m -> m.getName().equals(aArgs[0])).findFirst().orElse(null),
                        "No library member " + aArgs[0]);
                IDataTableProvider provider = require(
                        new CdiscApiProviderSupplier().getProvider(member.getUri(), member.getFileInfo()),
                        "No table provider for " + member.getName());
                print(require(provider.provide(member, member.getFileInfo(), PROPERTIES),
                        "No table for " + member.getName()));
            }
        } catch (UncheckedIOException ex) {
            System.err.println(ex.getCause().getMessage());
            System.exit(1);
        } catch (IOException | IllegalStateException ex) {
            System.err.println(ex.getMessage());
            System.exit(1);
        }
    }

    private static ILibraryProvider libraryProvider() {
        CdiscLibrarySupplier supplier = new CdiscLibrarySupplier();
        if (!supplier.canProvideFor(LIBRARY_URI, CdiscLibrarySupplier.FI_CDISC_LIB)) {
            throw new IllegalStateException("The library supplier refuses " + LIBRARY_URI);
        }
        return require(supplier.getProvider(LIBRARY_URI, CdiscLibrarySupplier.FI_CDISC_LIB),
                "No library provider for " + LIBRARY_URI);
    }

    private static IDataTableLibrary library(ILibraryProvider aProvider) throws IOException {
        return require(aProvider.provide(LIBRARY_URI, CdiscLibrarySupplier.FI_CDISC_LIB, PROPERTIES),
                "No library: is an API key set (cdisc.library.api.key / CDISC_API_KEY)?");
    }

    private static <T> T require(T aValue, String aMessage) {
        if (aValue == null) {
            throw new IllegalStateException(aMessage);
        }
        return aValue;
    }

    private static void print(IDataTable aTable) {
        List<DataTableColumnMeta> columns = aTable.getMetaData().getColumns();
        System.out.println(String.join("\t", columns.stream().map(DataTableColumnMeta::getName).toList()));
        for (int row = 0; row < aTable.getRowCount(); row++) {
            StringJoiner line = new StringJoiner("\t");
            for (int col = 0; col < columns.size(); col++) {
                line.add(String.valueOf(aTable.getValue(row, col)));
            }
            System.out.println(line);
        }
    }
}
