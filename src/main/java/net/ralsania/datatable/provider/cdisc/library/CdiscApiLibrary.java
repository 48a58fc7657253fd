/*
 * Names a CDISC Library API connection as a data-table library and keeps the client that later
 * calls read from it; its type string is fixed and does not depend on the name it is given.
 */
package net.ralsania.datatable.provider.cdisc.library;

import java.net.URI;

import lombok.Getter;

import net.ralsania.cdisc.library.api.client.CdiscLibraryClient;
import net.ralsania.datatable.impl.library.AbstractDataTableLibrary;
import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

public class CdiscApiLibrary extends AbstractDataTableLibrary {

    @Getter
    private final CdiscLibraryClient client;

    /**
     * Uses "CDISC" as the library name when the caller gives none.
     */
    public CdiscApiLibrary(URI aUri, CdiscLibraryClient aClient, @Nullable FileInfo aFileInfo) {
        this("CDISC", aUri, aClient, aFileInfo);
    }

    public CdiscApiLibrary(String aName, URI aUri, CdiscLibraryClient aClient, @Nullable FileInfo aFileInfo) {
        super(aName,"CDISC Library API",aUri,aFileInfo);
        this.client = aClient;
    }

    @Override public String getType() {
        return "CDISC Api";
    }

}
