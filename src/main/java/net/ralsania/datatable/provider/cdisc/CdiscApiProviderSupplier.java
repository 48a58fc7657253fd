/*
 * Hands out a CdiscApiTableProvider only for the one CDISC table FileInfo and ignores the URI. The
 * one-element FIS list is passed to the superclass constructor. Every other request gets null.
 */
package net.ralsania.datatable.provider.cdisc;

import java.net.URI;
import java.util.List;
import java.util.Objects;

import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

public class CdiscApiProviderSupplier extends AbstractProviderSupplier {
    /**
     * Fixed identifier given to FileInfo.createFor, so FI_CDISC_TBL keeps the same identity each
     * time it is built.
     */
    private static final String ID_FI_CDISC_TBL = "2f05e4ae-1c4d-41f4-bfc7-7faa0a330af2";

    public static final FileInfo FI_CDISC_TBL = FileInfo.createFor("", "CDISC API Library Table",
            ID_FI_CDISC_TBL);

    public static final List<FileInfo> FIS = List.of(FI_CDISC_TBL);

    public CdiscApiProviderSupplier() {
        super(FIS);
    }

    public boolean canProvideFor(URI aUri, @Nullable FileInfo aFileInfo) {
        // Objects.equals takes a null aFileInfo without throwing.
        return Objects.equals(aFileInfo, FI_CDISC_TBL);
    }

    @Override
    public @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
        // Each matching call builds a new provider instead of sharing one.
        if (canProvideFor(aUri, aFileInfo))
            return new CdiscApiTableProvider();

        return null;
    }

}
