/*
 * Turns a URI and properties into a CDISC API library, then lists its members. provide builds a
 * client from the resolved API key and bases the library URI on the client's base URL rather than
 * on the URI it was given. provideLibraryMembers always yields two fixed members, metadata and
 * codelists, as fragment URIs on that base. After them comes one member per product link that the
 * client reports, and these need the client's network call. Column metadata and library attributes
 * are not supplied.
 */
package net.ralsania.datatable.provider.cdisc.library;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.cdisc.library.api.client.CdiscLibraryClient;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.library.AbstractLibraryProvider;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.ILibraryProvider;
import net.ralsania.datatable.provider.cdisc.CdiscApiTableProvider;
import net.ralsania.web.api.Link;

import org.jspecify.annotations.Nullable;

public class CdiscLibraryProvider extends AbstractLibraryProvider {

    @Override public List<FileInfo> getSupportedFileInfos() {
        return CdiscLibrarySupplier.FIS;
    }

    @Override public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
        return List.of(
            ILibraryProvider.libraryNameProperty(aUri, aFileInfo, "CDISC"),
            CdiscApiTableProvider.API_KEY
        );
    }

    @Override
    public @Nullable CdiscApiLibrary provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        // Delegates with no properties, so the API key comes only from whatever resolveApiKey
        // falls back to for an empty map.
        return provide(aUri, aFileInfo, Map.of());
    }

    @Override
    public @Nullable CdiscApiLibrary provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties) throws IOException {
        String apiKey = CdiscApiTableProvider.resolveApiKey(aProperties);
        CdiscLibraryClient client = CdiscApiTableProvider.buildClient(apiKey);
        // When buildClient yields no client, no library is provided.
        if (client == null) return null;
        String baseUrl = client.baseUrl();
        // The trailing slash makes relative product hrefs in memberForProduct resolve under the
        // full base path; without it the last path segment would be replaced.
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        URI libUri = URI.create(baseUrl);
        String libName = ILibraryProvider.resolveLibraryName(aUri, aFileInfo, aProperties, "CDISC");
        return new CdiscApiLibrary(libName, libUri, client, aFileInfo);
    }

    @Override
    public Stream<CdiscApiLibraryMember> provideLibraryMembers(IDataTableLibrary aLibrary) throws IOException {
        if (aLibrary instanceof CdiscApiLibrary clib) {
            URI metaUri = clib.getUri().resolve("#metadata");
            URI cdlUri = clib.getUri().resolve("#codelists");
            CdiscApiLibraryMember meta = new CdiscApiLibraryMember(
                    clib,
                    null,
                    "# METADATA",
                    "All Available MetaData", metaUri);
            CdiscApiLibraryMember cdls = new CdiscApiLibraryMember(
                    clib,
                    null,
                    "# CODELISTS",
                    "All Available CodeLists", cdlUri);
            var main = Stream.of(meta, cdls);
            var products = provideProductLinks(clib).map(l -> memberForProduct(clib, l));
            return Stream.concat(main, products);
        }
        // Libraries of any other type have no members here.
        return Stream.empty();
    }

    protected Stream<Link> provideProductLinks(CdiscApiLibrary aLibrary) throws IOException {
        // Keeps only links with an href, because memberForProduct calls orElseThrow on it.
        return aLibrary.getClient().getProducts()
                .allLinks().stream().filter(l -> l.href().isPresent());

    }

    protected CdiscApiLibraryMember memberForProduct(CdiscApiLibrary aLibrary, Link aLink) {
        // drop the leading '/' so the href resolves relative to the library base URI
        URI memberUri = aLibrary.getUri().resolve(aLink.href().orElseThrow().substring(1));
        // Both ids must be present, or orElseThrow fails the whole member stream.
        String pkgName = aLink.id(2).orElseThrow();
        String name = aLink.id().orElseThrow();
        // For example, a package "sdtm" with id "3-3" becomes "sdtm-3-3", while an id that already
        // starts with the package name is kept as is; the prefix is also skipped when CDT.isIn
        // reports pkgName in "ct".
        if (!name.startsWith(pkgName) && !CDT.isIn(pkgName,"ct")) name = pkgName + "-" + name;
        String label;
        // This is an exact, case-sensitive match, unlike the CDT.isIn test above.
        if (pkgName.equals("ct")) {
            label = "CodeLists in " + name;
        }
        else {
            label = "MetaData in " + name;
        }

        return new CdiscApiLibraryMember(
                aLibrary,
                aLink,
                name,
                label,
                memberUri);
    }

    @Override
    public Stream<? extends DataTableColumnMeta> provideLibraryMemberColumns(ILibraryMember aMember) throws IOException {
        // Members expose no columns through this provider.
        return Stream.empty();
    }

    @Override public @Nullable Object getLibraryAttribute(IDataTableLibrary aLibrary, @Nullable String aAttributeKey) {
        return null;
    }
}
