/*
 * Describes one entry in a CDISC API library and holds the API link it came from, which is null
 * for entries not tied to a product.
 */
package net.ralsania.datatable.provider.cdisc.library;

import java.net.URI;

import lombok.AccessLevel;
import lombok.Getter;

import net.ralsania.datatable.impl.library.AbstractLibraryMember;
import net.ralsania.datatable.provider.cdisc.CdiscApiProviderSupplier;
import net.ralsania.web.api.Link;

import org.jspecify.annotations.Nullable;

public class CdiscApiLibraryMember extends AbstractLibraryMember {

    @Getter(AccessLevel.PUBLIC) private final @Nullable Link link;

    public CdiscApiLibraryMember(CdiscApiLibrary aLibrary, @Nullable Link aLink, String aName, String aLabel, URI aUri) {
        super(aLibrary,aName,aLabel,aUri);
        // Every member gets the same CDISC table file info, whatever the link or URI.
        setFileInfo(CdiscApiProviderSupplier.FI_CDISC_TBL);
        link = aLink;
    }
}
