/*
 * Decides whether a URI and file info call for a CDISC API library, and if so hands out a fresh
 * CdiscLibraryProvider. It accepts only the one file info it declares, and only API URIs on the
 * CDISC library host.
 */
package net.ralsania.datatable.provider.cdisc.library;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.ralsania.datatable.impl.library.AbstractLibrarySupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

public class CdiscLibrarySupplier extends AbstractLibrarySupplier {

    /**
     * Fixed identifier of the file info; it stays the same across runs.
     */
    private static final String ID_FI_CDISC = "6e53dce0-c991-4d5c-bf0b-02d3657c9373";

    public final static FileInfo FI_CDISC_LIB = FileInfo.createFor("", "CDISC API Library", ID_FI_CDISC);

    public final static List<FileInfo> FIS = Collections.unmodifiableList(Arrays.asList(FI_CDISC_LIB));

    public CdiscLibrarySupplier() {
        super(FIS);
    }

    @Override
    public boolean canProvideFor(URI aUri, @Nullable FileInfo aFileInfo) {
        // Needs exactly this file info; a null or different one is rejected before the URI is
        // checked.
        if (!Objects.equals(aFileInfo, FI_CDISC_LIB)) return false;
        // The match ignores case because the URI is lowercased with Locale.ROOT first; it is a
        // plain prefix test, so any path after "/api" passes.
        return aUri.toString().toLowerCase(Locale.ROOT).startsWith("https://api.library.cdisc.org/api");
    }

    @Override
    public @Nullable ILibraryProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
        // Each successful call returns a new provider instance.
        if (canProvideFor(aUri,aFileInfo)) {
            return new CdiscLibraryProvider();
        }
        return null;
    }
}
