/*
 * Turns CDISC Library API URIs into in-memory data tables. provideImpl picks a client, either from
 * the library member's CdiscApiLibrary or built from a per-call or default API key. It then
 * classifies the URI path and fragment and obtains a lazy stream of flat records: metadata records
 * come from walking each product's classes, datasets, domains, data structures and variables, and
 * codelist records from walking each controlled-terminology package's codelists and terms. The
 * record stream is drained into one of two nested parsers, which fill cached columns slice by
 * slice through per-column consumers keyed on the column name. API failures are split into fatal
 * ones (401, 403, 5xx), which end the load, and others, which are logged and skipped, while the
 * apiKey field holds the only per-instance state.
 */
package net.ralsania.datatable.provider.cdisc;

import static java.lang.System.Logger.Level.ERROR;
import static java.lang.System.Logger.Level.WARNING;
import static java.util.Objects.requireNonNull;
import static net.ralsania.datatable.help.CDT.isBlankOrNull;
import static net.ralsania.datatable.help.CDT.isEmptyOrNull;
import static net.ralsania.datatable.help.CDT.isIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

import lombok.NonNull;

import net.ralsania.cdisc.library.api.client.CdiscLibraryClient;
import net.ralsania.cdisc.library.api.model.adam.AdamProduct;
import net.ralsania.cdisc.library.api.model.cdash.CdashProduct;
import net.ralsania.cdisc.library.api.model.ct.CtPackage;
import net.ralsania.cdisc.library.api.model.sdtm.SdtmProduct;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.provider.AbstractDataTableProvider;
import net.ralsania.datatable.impl.provider.AbstractTableDataParser;
import net.ralsania.datatable.impl.provider.DataTableMetaSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.provider.cdisc.library.CdiscApiLibrary;
import net.ralsania.datatable.provider.cdisc.library.CdiscApiLibraryMember;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.web.api.ApiException;
import net.ralsania.web.api.Link;
import net.ralsania.web.api.cache.ApiCache;
import net.ralsania.web.api.dev.MapResource;

import org.jspecify.annotations.Nullable;

/**
 * {@link IDataTableProvider} that resolves <code>https://api.library.cdisc.org/...</code>
 * URIs via the CDISC Library REST API and projects their JSON responses into
 * {@link IDataTable} views.
 *
 * <p>
 * Two URI shapes are supported:
 * </p>
 * <ul>
 * <li><code>https://api.library.cdisc.org/api{#metadata|#codelists}</code> - a virtual collection
 * (one per fragment) over every product exposed by the API. The {@code metadata} fragment
 * iterates every product/standard combination and returns a denormalised table; the
 * {@code codelists} fragment iterates every package.</li>
 * <li><code>https://api.library.cdisc.org/api/{product}/...</code> - a single product path.
 * For the {@code ct} product the codelist table of the package is returned, for any other
 * product the denormalised metadata table of that product.</li>
 * </ul>
 *
 */
public class CdiscApiTableProvider extends AbstractDataTableProvider {

    /**
     * Shared logger: recoverable API failures are logged here at WARNING and a missing API key at
     * ERROR.
     */
    private static final System.Logger LOGGER = System.getLogger(CdiscApiTableProvider.class.getName());

    /**
     * Password-style provider property for the key. Its default is the empty string, which
     * resolveApiKey treats as blank, so an untouched field falls back to the client's default key.
     */
    @SuppressWarnings("java:S116")
    public static final Property API_KEY = Property.forPassword(
            "CDISC Library API Key",
            "Personal API key for the CDISC Library. Leave empty to fall back to the " +
                    "CDISC_API_KEY environment variable or the cdisc.library.api.key system property.",
            "");

    /**
     * The only provider property offered, both for plain URIs and for members that are not
     * CdiscApiLibraryMember instances.
     */
    private static final List<Property> FILE_PROPERTIES = List.of(API_KEY);

    /**
     * Column captions used by the projection tables.
     */
    private static final String LABEL_PRODUCT_NAME = "Product Name";
    private static final String LABEL_PRODUCT_VERSION = "Product Version";

    /**
     * Column names of the product coordinates inside the projection tables.
     */
    private static final String COL_PRODUCT_NAME = "productName";
    /**
     * Both table layouts use these two names, so product name and version columns are named alike
     * in metadata and codelist tables. Each name must also match a case in the relevant parser's
     * getConsumerFor switch.
     */
    private static final String COL_PRODUCT_VERSION = "productVersion";

    /** Message used when a product link lacks the path component at index 2. */
    private static final String MSG_MISSING_PATH_INDEX_2 =
            "Unexpected CDISC Library response shape: missing path component at index 2 for ";

    /** Message used when a product link lacks the trailing path component. */
    private static final String MSG_MISSING_TRAILING_PATH =
            "Unexpected CDISC Library response shape: missing trailing path component for ";

    /**
     * Per-call key, set only while one of the properties-taking provide methods runs and cleared
     * in their finally blocks. provideImpl reads it, and a non-null value marks a call in progress
     * on this instance.
     */
    private @Nullable String apiKey;

    /**
     * Resolves the API key from user-supplied properties, falling back to environment / system
     * properties when blank.
     *
     * @param aProperties user-supplied properties (may be {@code null})
     * @return the API key to use, or {@code null} if no key is available
     */
    public static @Nullable String resolveApiKey(@Nullable Map<Property, String> aProperties) {
        // Null properties go straight to the fallback. A present but blank value also falls
        // through, so an empty password field never overrides the default key.
        if (Objects.nonNull(aProperties)) {
            String key = aProperties.get(API_KEY);
            if (!isBlankOrNull(key)) {
                return key;
            }
        }
        // Fallback supplied by CdiscLibraryClient. It may itself be null, and buildClient then
        // returns no client.
        return CdiscLibraryClient.getApiKey();
    }

    /**
     * Builds a {@link CdiscLibraryClient} from an already-resolved API key.
     *
     * @param aApiKey the API key (may be {@code null} or blank)
     * @return a new client, or {@code null} when no API key is available
     */
    public static @Nullable CdiscLibraryClient buildClient(@Nullable String aApiKey) {
        // A null or blank key is logged here and makes every provide path return null instead of
        // throwing.
        if (isBlankOrNull(aApiKey)) {
            LOGGER.log(ERROR, "No CDISC API key available!");
            return null;
        }

        String apiUrl = CdiscLibraryClient.getApiUrl();
        ApiCache cache = CdiscLibraryClient.getCache();

        // requireNonNull only restates what the blank check above already ensured. The base URL
        // and the response cache are taken from CdiscLibraryClient's static accessors rather than
        // from any provider setting.
        return CdiscLibraryClient.builder()//
                .apiKey(requireNonNull(aApiKey))//
                .cache(cache)//
                .baseUrl(apiUrl)//
                .build();
    }

    /**
     * Builds a {@link CdiscLibraryClient} using the API key resolved by environment / system
     * properties only (no user-supplied properties).
     *
     * @return a new client, or {@code null} when no API key is configured
     */
    public static @Nullable CdiscLibraryClient getClient() {
        // Ignores the per-call key held in apiKey; only the client's default key is used.
        return buildClient(CdiscLibraryClient.getApiKey());
    }

    /**
     * The supported file descriptions are kept in CdiscApiProviderSupplier.FIS, so both classes
     * report the same list.
     */
    public List<FileInfo> getSupportedFileInfos() {
        return CdiscApiProviderSupplier.FIS;
    }

    /**
     * Neither the URI nor the file info is consulted; every plain URI offers the API key property.
     */
    public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
        return FILE_PROPERTIES;
    }

    /**
     * Members of a CdiscApiLibrary get their client from the library inside provideImpl, so no key
     * property is offered for them.
     */
    public List<Property> getProviderProperties(ILibraryMember aMember, @Nullable FileInfo aFileInfo) {
        if (aMember instanceof CdiscApiLibraryMember) {
            return List.of();
        }
        return FILE_PROPERTIES;
    }

    @Override
    public @Nullable IDataTable provide(URI aURI, @Nullable FileInfo aFileInfo) throws IOException {
        // No member is passed, so provideImpl builds its client from apiKey or from the default
        // key.
        return this.provideImpl(null, aURI, aFileInfo);
    }

    public DataTableMeta provideMetaData(URI aURI, @Nullable FileInfo aFileInfo) throws IOException {
        // The whole table is loaded, including every API request it needs, just to return its
        // metadata. A null table is turned into an IOException that names the URI.
        IDataTable table = provide(aURI, aFileInfo);
        if (table == null) {
            throw new IOException("Can not provide %s as CDISC API table!".formatted(aURI));
        } else {
            return table.getMetaData();
        }
    }

    public @Nullable IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties)
            throws IOException {
        // A non-null apiKey means another call on this instance is still running. Failing fast
        // here keeps a second call from overwriting the first call's key.
        if (this.apiKey != null) {
            throw new IllegalStateException(
                    "provide() already in progress — CdiscApiTableProvider is not thread-safe; create a separate instance per concurrent caller");
        }
        try {
            // The key goes into the field rather than down the call chain because provide(URI,
            // FileInfo) has no key parameter; provideImpl reads it back from the field.
            this.apiKey = resolveApiKey(aProperties);
            return provide(aUri, aFileInfo);
        } finally {
            // Clearing in finally restores the idle state even when loading throws, so the next
            // call on this instance is not rejected by the guard.
            this.apiKey = null;
        }
    }

    public @Nullable IDataTable provide(ILibraryMember aMember, @Nullable FileInfo aFileInfo)
            throws IOException {
        // Only CdiscApiLibraryMember is handled. The member is passed on together with its own
        // URI, so provideImpl can use its library's client.
        if (aMember instanceof CdiscApiLibraryMember cdm) {
            return this.provideImpl(cdm, aMember.getUri(), aFileInfo);
        }

        // Other member types are outside this provider and yield null rather than an exception.
        return null;
    }

    public @Nullable IDataTable provide(ILibraryMember aMember, @Nullable FileInfo aFileInfo,
            Map<Property, String> aProperties)
            throws IOException {
        // Same reentry guard as the URI variant above.
        if (this.apiKey != null) {
            throw new IllegalStateException(
                    "provide() already in progress — CdiscApiTableProvider is not thread-safe; create a separate instance per concurrent caller");
        }
        try {
            // For a CdiscApiLibraryMember the supplied properties are ignored. Its client comes
            // from its library, or, when that library is not a CdiscApiLibrary, from the default
            // key.
            if (!(aMember instanceof CdiscApiLibraryMember)) {
                this.apiKey = resolveApiKey(aProperties);
            }
            return provide(aMember, aFileInfo);
        } finally {
            this.apiKey = null;
        }
    }

    /**
     * Drops the first four characters, the leading /api, so the link's href is relative to the API
     * base; for example the path /api/sdtmig/3-3 gives the href /sdtmig/3-3. provideImpl calls
     * this only after checking that the path starts with /api/, so substring(4) stays in range.
     */
    protected Link createLinkFromPath(String aPath) {
        Map<String, String> map = new HashMap<>();
        map.put("href", aPath.substring(4));
        return MapResource.of(map, Link.class);
    }

    protected @Nullable IDataTable provideImpl(@Nullable CdiscApiLibraryMember aMember, @Nullable URI aURI,
            @Nullable FileInfo aFileInfo)
            throws IOException {
        // cli stays null unless the member's library supplies one. uri falls back to the member's
        // URI only when no explicit URI was given.
        CdiscLibraryClient cli = null;
        URI uri = aURI;

        if (aMember != null) {
            if (uri == null) {
                uri = aMember.getUri();
            }

            IDataTableLibrary lib = aMember.getLibrary();
            // A member whose library is not a CdiscApiLibrary falls through to the key-based
            // client built below.
            if (lib instanceof CdiscApiLibrary cal) {
                cli = cal.getClient();
            }
        }

        // Reached only when aURI is null and the member is missing or has no URI; there is nothing
        // to resolve.
        if (uri == null) {
            return null;
        }

        if (cli == null) {
            // A non-blank per-call key from a properties-taking provide wins. Otherwise the
            // client's default key is used, which may be null and then yields no client.
            String key = !isBlankOrNull(this.apiKey) ? this.apiKey : CdiscLibraryClient.getApiKey();
            cli = buildClient(key);
        }

        // No usable key: buildClient has already logged the error, so the provider just returns
        // null.
        if (cli == null) {
            return null;
        }

        // -
        String path = uri.getPath();

        // A URI without a path, such as an opaque URI, cannot be matched and yields null.
        if (isBlankOrNull(path)) {
            return null;
        }

        // The API root, in either spelling passed to isIn, is the virtual collection whose content
        // the fragment selects.
        if (isIn(path, "/api/", "/api")) {
            String fragment = uri.getFragment();

            // Fragments are matched case-insensitively, so #Metadata works as well. A missing or
            // different fragment falls through to the null return below.
            if ("metadata".equalsIgnoreCase(fragment)) {
                // The stream is lazy: no product is requested until provideForMetaData drains it.
                Stream<MetadataRecord> records = getMetaDataInProducts(cli);
                return provideForMetaData(uri, aMember, records);
            } else if ("codelists".equalsIgnoreCase(fragment)) {
                Stream<CodelistRecord> records = getCodelistsInProducts(cli);
                return provideForCodelists(uri, aMember, records);
            }

            return null;
        } else if (!path.startsWith("/api/")) {
            return null;
        }

        // -
        Link pl = createLinkFromPath(path);
        // The product is read from the link built from the path with /api removed. A link with no
        // component at index 2 makes the URI unresolvable, and null is returned.
        String product = pl.id(2).orElse(null);

        if (product == null) {
            return null;
        } else if ("ct".equals(product)) {
            Stream<CodelistRecord> records = getCodelistsInProduct(cli, pl);
            return provideForCodelists(uri, aMember, records);
        } else {
            // Every other product goes through the dispatch in getMetaDataInProductImpl, where an
            // unknown standard gives an empty table rather than null.
            Stream<MetadataRecord> records = getMetaDataInProduct(cli, pl);
            return provideForMetaData(uri, aMember, records);
        }
    }

    /**
     * Builds the fixed column layout of the metadata table, then drains the record stream into a
     * parser. Every column name added here needs a case in
     * MetadataRecordTableParser.getConsumerFor, or that column is filled with nulls. Because the
     * record stream is lazy, the API requests and any fatal UncheckedIOException happen inside the
     * draining loop, not when the stream was created.
     */
    @SuppressWarnings("java:S3776")
    private IDataTable provideForMetaData(URI aUri, @Nullable ILibraryMember aMember,
            Stream<MetadataRecord> aRecords) throws IOException {
        DataTableMetaSupport dtms = new DataTableMetaSupport(null);
        // Library members give the table their name and label; a bare URI leaves naming to
        // DataTableMetaSupport.setTable(URI).
        if (aMember != null) {
            dtms.setTable(aUri, aMember.getName());
            dtms.getTableMeta().label(aMember.getLabel());
        } else {
            dtms.setTable(aUri);
        }

        // @formatter:off
        dtms.addColumn("standardName", DataValueType.STRING).label(LABEL_PRODUCT_NAME);
        dtms.addColumn("standardVersion", DataValueType.STRING).label(LABEL_PRODUCT_VERSION);

        // -
        dtms.addColumn(COL_PRODUCT_NAME, DataValueType.STRING).label(LABEL_PRODUCT_NAME);
        dtms.addColumn("productLabel", DataValueType.STRING).label(LABEL_PRODUCT_VERSION);
        dtms.addColumn("productDescription", DataValueType.STRING).label("Product Description");
        dtms.addColumn("productSource", DataValueType.STRING).label("Product Source Organization");
        dtms.addColumn("productEffectiveDate", DataValueType.STRING).label("Effective Date of this Product Version");
        dtms.addColumn("productRegistrationStatus", DataValueType.STRING).label("Registration Status");
        dtms.addColumn(COL_PRODUCT_VERSION, DataValueType.STRING).label(LABEL_PRODUCT_VERSION);

        // -
        dtms.addColumn("classOrdinal", DataValueType.LONG).label("Class Ordinal");
        dtms.addColumn("className", DataValueType.STRING).label("Class Name");
        dtms.addColumn("classLabel", DataValueType.STRING).label("Class Label");
        dtms.addColumn("classDescription", DataValueType.STRING).label("Class Description");

        // -
        dtms.addColumn("dataStructureOrdinal", DataValueType.LONG).label("Datastructure Ordinal");
        dtms.addColumn("dataStructureName", DataValueType.STRING).label("Datastructure Name");
        dtms.addColumn("dataStructureLabel", DataValueType.STRING).label("Datastructure Label");
        dtms.addColumn("dataStructureDescription", DataValueType.STRING).label("Datastructure Description");
        dtms.addColumn("dataStructureClass", DataValueType.STRING).label("Datastructure Class");
        dtms.addColumn("dataStructureSubClass", DataValueType.STRING).label("Datastructure Sub Class");
        dtms.addColumn("dataStructureStatus", DataValueType.STRING).label("Datastructure Status");

        // -
        dtms.addColumn("varSetOrdinal", DataValueType.LONG).label("Analysis Variable Set Ordinal");
        dtms.addColumn("varSetName", DataValueType.STRING).label("Analysis Variable Set Name");
        dtms.addColumn("varSetLabel", DataValueType.STRING).label("Analysis Variable Set Label");

        // -
        dtms.addColumn("ordinal", DataValueType.LONG).label("Ordinal");
        dtms.addColumn("name", DataValueType.STRING).label("Variable Name");
        dtms.addColumn("label", DataValueType.STRING).label("Variable Label");
        dtms.addColumn("description", DataValueType.STRING).label("Variable Description");
        dtms.addColumn("role", DataValueType.STRING).label("Variable Role");
        dtms.addColumn("roleDescription", DataValueType.STRING).label("Variable Role Description");
        dtms.addColumn("core", DataValueType.STRING).label("Core Classifier");
        dtms.addColumn("simpleDatatype", DataValueType.STRING).label("Simple Datatype");
        dtms.addColumn("usageRestrictions", DataValueType.STRING).label("Variable Usage Restrictions");
        dtms.addColumn("notes", DataValueType.STRING).label("Variable Notes");
        dtms.addColumn("examples", DataValueType.STRING).label("Variable Examples");
        dtms.addColumn("describedValueDomain", DataValueType.STRING).label("Described Value Domain");
        dtms.addColumn("valueList", DataValueType.STRING).label("Value List");
        dtms.addColumn("codelist", DataValueType.STRING).label("Codelist");
        dtms.addColumn("questionText", DataValueType.STRING).label("Question Text");
        dtms.addColumn("prompt", DataValueType.STRING).label("Prompt");
        dtms.addColumn("implementationNotes", DataValueType.STRING).label("Implementation Notes");
        dtms.addColumn("completionInstructions", DataValueType.STRING).label("Completion Instructions");
        dtms.addColumn("mappingInstructions", DataValueType.STRING).label("Mapping Instructions");
        // domainSpecific is the only boolean column. ADaM rows leave it null, which the parser
        // stores as MIS, SDTM rows set false, and CDASH rows copy the field's own value or null.
        dtms.addColumn("domainSpecific", DataValueType.BOOLEAN).label("Domain Specific");
        dtms.addColumn("dataStructure", DataValueType.STRING).label("Data Structure");
        dtms.addColumn("variableSet", DataValueType.STRING).label("Variable Set");
        // @formatter:on

        DataTableMeta meta = dtms.getTableMeta().build();

        // The parser receives this provider, the built metadata and the base class's progress
        // listener. It buffers rows and fills columns from slices of them through addData2Column.
        MetadataRecordTableParser parser = new MetadataRecordTableParser(this, meta, getLoadingProgressListener());
        parser.setRowSliceSize(457);
        // Draining the iterator triggers the per-product requests. A fatal API error surfaces here
        // as UncheckedIOException and propagates out of this method uncaught, while a skipped
        // product simply contributes no rows.
        Iterator<MetadataRecord> iter = aRecords.iterator();
        while (iter.hasNext()) {
            MetadataRecord row = iter.next();
            parser.addDataRow(row);
        }

        // Called once, after the last record has been handed to the parser.
        return parser.completeTable();
    }

    /**
     * Same pattern as provideForMetaData, applied to the codelist layout. There is one row per
     * term, and the product, package and codelist columns are repeated on each row; every column
     * name needs a matching case in CodelistRecordTableParser.getConsumerFor.
     */
    private IDataTable provideForCodelists(URI aUri, @Nullable ILibraryMember aMember,
            Stream<CodelistRecord> aRecords) throws IOException {
        DataTableMetaSupport dtms = new DataTableMetaSupport(null);
        if (aMember != null) {
            dtms.setTable(aUri, aMember.getName());
            dtms.getTableMeta().label(aMember.getLabel());
        } else {
            dtms.setTable(aUri);
        }

        // @formatter:off
        dtms.addColumn(COL_PRODUCT_NAME, DataValueType.STRING).label(LABEL_PRODUCT_NAME);
        dtms.addColumn(COL_PRODUCT_VERSION, DataValueType.STRING).label(LABEL_PRODUCT_VERSION);

        // -
        dtms.addColumn("packageName", DataValueType.STRING).label("Package Name");
        dtms.addColumn("packageLabel", DataValueType.STRING).label("Package Label");
        dtms.addColumn("packageDescription", DataValueType.STRING).label("Package Description");
        dtms.addColumn("packageSource", DataValueType.STRING).label("Package Source");
        dtms.addColumn("packageEffectiveDate", DataValueType.STRING).label("Package Effective Date");
        dtms.addColumn("packageRegistrationStatus", DataValueType.STRING).label("Package Registration Status");
        dtms.addColumn("packageVersion", DataValueType.STRING).label("Package Version");

        // -
        dtms.addColumn("codelistConceptId", DataValueType.STRING).label("Codelist Concept Identifier");
        // codelistExtensible is the only boolean column here. A codelist without the flag arrives
        // as null and is stored as MIS.
        dtms.addColumn("codelistExtensible", DataValueType.BOOLEAN).label("Codelist Extensible");
        dtms.addColumn("codelistName", DataValueType.STRING).label("Codelist Name");
        dtms.addColumn("codelistSubmissionValue", DataValueType.STRING).label("Codelist Submission Value");
        dtms.addColumn("codelistDefinition", DataValueType.STRING).label("Codelist Definition");
        dtms.addColumn("codelistPreferredTerm", DataValueType.STRING).label("Codelist Preferred Term");
        dtms.addColumn("codelistSynonyms", DataValueType.STRING).label("Codelist Synonyms");

        // -
        dtms.addColumn("termConceptId", DataValueType.STRING).label("Term Concept Identifier");
        dtms.addColumn("termSubmissionValue", DataValueType.STRING).label("Term Submission Value");
        dtms.addColumn("termDefinition", DataValueType.STRING).label("Term Definition");
        dtms.addColumn("termPreferredTerm", DataValueType.STRING).label("Term Preferred Term");
        dtms.addColumn("termSynonyms", DataValueType.STRING).label("Term Synonyms");
        // @formatter:on

        DataTableMeta meta = dtms.getTableMeta().build();

        CodelistRecordTableParser parser = new CodelistRecordTableParser(this, meta, getLoadingProgressListener());
        parser.setRowSliceSize(457);
        // Draining runs the package requests. For the #codelists root, an UncheckedIOException
        // from any one package stops the whole load at this point.
        Iterator<CodelistRecord> iter = aRecords.iterator();
        while (iter.hasNext()) {
            CodelistRecord row = iter.next();
            parser.addDataRow(row);
        }

        return parser.completeTable();
    }

    /**
     * getProducts runs eagerly, so a failure to list products is thrown as a checked IOException
     * before any stream exists. Links without an href are dropped before any product is visited.
     */
    protected Stream<Link> provideProductLinks(CdiscLibraryClient aClient) throws IOException {
        return aClient.getProducts().allLinks().stream().filter(l -> l.href().isPresent());
    }

    /**
     * Rewraps {@link ApiException}s that signal an unrecoverable condition for the remaining
     * records: 401/403 (likely an invalid or missing API key) and 5xx (server state). Returns
     * {@code null} for any other {@link IOException} so the caller can apply its own handling.
     *
     * @param aIoException exception thrown by the underlying API call
     * @param aContext brief human-readable description of what failed (e.g. "product ab12")
     * @return a fresh {@link IOException} to rethrow, or {@code null} if {@code aIoException}
     *         should be handled by the caller's local strategy
     */
    private static @Nullable IOException explainCdiscApiException(IOException aIoException, String aContext) {
        // Only a direct ApiException carries a status code. Any other IOException, including a
        // wrapper whose cause is an ApiException, returns null here.
        if (aIoException instanceof ApiException ae) {
            int s = ae.statusCode();
            // 401 and 403 are rewrapped with a hint about the key. The context string is appended
            // to the message, and the original exception is kept as the cause.
            if (s == 401 || s == 403) {
                return new IOException("CDISC Library authentication failed (HTTP " + s + "); check your API key. "
                        + aContext, aIoException);
            }
            // Any status from 500 to 599 counts as fatal. Other statuses, such as 404, return null
            // so that the caller logs the failure and skips that item.
            if (s >= 500 && s < 600) {
                return new IOException("CDISC Library server error (HTTP " + s + "); try again later. " + aContext,
                        aIoException);
            }
        }
        return null;
    }

    /**
     * flatMap calls getMetaDataInProduct lazily for each product link, so each product is fetched
     * only when the consumer reaches it. An UncheckedIOException thrown for one product ends the
     * whole stream.
     */
    protected Stream<MetadataRecord> getMetaDataInProducts(CdiscLibraryClient aClient) throws IOException {
        //@formatter:off
        return provideProductLinks(aClient)
                .flatMap(l -> getMetaDataInProduct(aClient, l));
        //@formatter:on
    }

    /**
     * Keeps only links whose last component is packages, then flattens each package's codelist
     * records in link order. getCodelistsInProduct applies the same test again.
     */
    protected Stream<CodelistRecord> getCodelistsInProducts(CdiscLibraryClient aClient) throws IOException {
        //@formatter:off
        return provideProductLinks(aClient)
                .filter(Objects::nonNull)
                .filter(l -> l.id(-1).orElse("").equals("packages"))
                .flatMap(l -> getCodelistsInProduct(aClient, l));
        //@formatter:on
    }

    /**
     * Returns a stream of metadata records contained in a single product. Re-throws as
     * {@link UncheckedIOException} when the failure is fatal for the rest of the import
     * regardless of which product we talk about, so the caller's stream chain aborts.
     * Other I/O failures are logged and produce an empty stream so the import continues
     * with the next product.
     *
     * @param aClient client to use
     * @param aProductLink link to get the metadata in
     * @return the metadata records for this product
     * @throws UncheckedIOException on an unrecoverable {@link ApiException} (401/403 or 5xx)
     */
    protected Stream<MetadataRecord> getMetaDataInProduct(CdiscLibraryClient aClient, Link aProductLink)
            throws UncheckedIOException {
        // The per-standard methods below log and swallow non-fatal fetch errors. What reaches this
        // catch is therefore a missing path component or a fatal error they rethrew.
        try {
            return getMetaDataInProductImpl(aClient, aProductLink);
        } catch (IOException ex) {
            IOException fatal = explainCdiscApiException(ex, "product=" + aProductLink.href().orElse(""));
            // A fatal error rethrown from below is a plain IOException whose cause is the
            // ApiException, so explainCdiscApiException returns null for it. This check recognises
            // it and passes it on unchanged; for example, a 401 from getAdamProduct is wrapped
            // once below and arrives here with an ApiException cause. Any IOException whose cause
            // is an ApiException is treated as fatal.
            if (fatal == null && ex.getCause() instanceof ApiException) {
                fatal = ex;
            }
            if (fatal != null) {
                throw new UncheckedIOException(fatal);
            }
            // Remaining failures, such as a link without a component at index 2, are logged, and
            // the product contributes no rows.
            LOGGER.log(WARNING, ex.getMessage(), ex);
            return Stream.empty();
        }
    }

    /**
     * Returns a stream of codelist records contained in a product. Every {@link IOException}
     * reaching this method is re-thrown as {@link UncheckedIOException}.
     *
     * @param aClient client to use
     * @param aProductLink link to get the codelist records in
     * @return the codelist records for this product, or an empty stream if the product is not
     *         a {@code packages} product
     * @throws UncheckedIOException if a required path component of the product link is missing
     *         or the underlying API call fails with an unrecoverable {@link ApiException}
     */
    protected Stream<CodelistRecord> getCodelistsInProduct(CdiscLibraryClient aClient, Link aProductLink) {
        // Links that are not packages give no rows. For the ct path this is the only such filter;
        // for the root it repeats the filter in getCodelistsInProducts.
        try {
            String type = aProductLink.id(-1).orElse("");
            if (!"packages".equals(type)) {
                return Stream.empty();
            }

            return getCodelistsInProductImpl(aClient, aProductLink);
        } catch (IOException ex) {
            // Both branches throw. A fatal API error gets the explanatory message, and anything
            // else, such as a link missing its trailing component, is wrapped as it is. Non-fatal
            // errors from getCtPackage do not reach here, because getCodelistsInProductImpl logs
            // them and returns an empty stream.
            IOException fatal = explainCdiscApiException(ex, "while loading codelists for " + aProductLink.href().orElse(""));
            if (fatal != null) {
                throw new UncheckedIOException(fatal);
            }
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Dispatches a product link to the standard-specific metadata extractor based on the
     * path component at index 2 (the standard name).
     */
    protected Stream<MetadataRecord> getMetaDataInProductImpl(CdiscLibraryClient aClient, Link aProductLink)
            throws IOException {
        String standard = aProductLink.id(2).orElseThrow(
                () -> new IOException(MSG_MISSING_PATH_INDEX_2 + aProductLink.href().orElse("")));
        // Switches on the standard name taken from the link. sdtm and sdtmig share one fetch
        // method, while sendig and cdashig fetch their own products but reuse the SDTM and CDASH
        // record mappers.
        return switch (standard) {
        case "adam" -> getMetadataForADAMVersion(aClient, aProductLink);
        case "sdtm", "sdtmig" -> getMetadataForSdtmVersion(aClient, aProductLink);
        case "sendig" -> getMetadataForSendigVersion(aClient, aProductLink);
        case "cdash" -> getMetadataForCdashVersion(aClient, aProductLink);
        case "cdashig" -> getMetadataForCdashigVersion(aClient, aProductLink);
        case "ct" -> {
            // -
            // ignore codelists here (see getCodelistsInProductImpl)
            yield Stream.empty();
        }
        // An unknown standard is logged and yields no rows, so it does not stop the other products
        // from loading.
        default -> {
            LOGGER.log(WARNING, "Unhandled CDISC standard: {0}", standard);
            yield Stream.empty();
        }
        };
    }

    protected Stream<MetadataRecord> getMetadataForADAMVersion(CdiscLibraryClient aClient, Link aProductLink)
            throws IOException {
        // ADaM products are fetched by the link's last component alone. A link without one throws
        // an IOException, which getMetaDataInProduct logs as non-fatal.
        String id = aProductLink.id().orElseThrow(
                () -> new IOException(MSG_MISSING_TRAILING_PATH + aProductLink.href().orElse("")));
        AdamProduct p;
        try {
            p = aClient.getAdamProduct(id);
        } catch (IOException ex) {
            // Same split as the other fetch methods: fatal statuses are rethrown with context, and
            // anything else is logged and the product skipped.
            IOException fatal = explainCdiscApiException(ex, "ADAM product id=" + id);
            if (fatal != null) {
                throw fatal;
            }
            LOGGER.log(WARNING, ex.getMessage(), ex);
            return Stream.empty();
        }

        return getMetadataForADAMProduct(aClient, p, aProductLink);
    }

    protected Stream<MetadataRecord> getMetadataForSdtmVersion(CdiscLibraryClient aClient, Link aProductLink)
            throws IOException {
        // SDTM lookups need two parts: the product name from id(-1) and the version from the last
        // component. If either is missing, an exception is thrown before any request is made.
        String productName = aProductLink.id(-1).orElseThrow(
                () -> new IOException("Unexpected CDISC Library response shape: missing path component at index -1 for "
                        + aProductLink.href().orElse("")));
        String productVers = aProductLink.id().orElseThrow(
                () -> new IOException(MSG_MISSING_TRAILING_PATH + aProductLink.href().orElse("")));
        SdtmProduct p;
        try {
            p = aClient.getSdtmVersion(productName, productVers);
        } catch (IOException ex) {
            // Fatal statuses go back up to getMetaDataInProduct, which recognises them by their
            // ApiException cause and aborts the stream.
            IOException fatal = explainCdiscApiException(ex, "SDTM product=" + productName + " version=" + productVers);
            if (fatal != null) {
                throw fatal;
            }
            LOGGER.log(WARNING, ex.getMessage(), ex);
            return Stream.empty();
        }

        return getMetadataForSdtmProduct(aClient, p, aProductLink);
    }

    protected Stream<MetadataRecord> getMetadataForSendigVersion(CdiscLibraryClient aClient, Link aProductLink)
            throws IOException {
        String id = aProductLink.id().orElseThrow(
                () -> new IOException(MSG_MISSING_TRAILING_PATH + aProductLink.href().orElse("")));
        SdtmProduct p;
        try {
            p = aClient.getSendigVersion(id);
        } catch (IOException ex) {
            IOException fatal = explainCdiscApiException(ex, "SENDIG version id=" + id);
            if (fatal != null) {
                throw fatal;
            }
            LOGGER.log(WARNING, ex.getMessage(), ex);
            return Stream.empty();
        }

        // SENDIG reuses the SDTM mapper because getSendigVersion returns the same SdtmProduct
        // model.
        return getMetadataForSdtmProduct(aClient, p, aProductLink);
    }

    protected Stream<MetadataRecord> getMetadataForCdashVersion(CdiscLibraryClient aClient, Link aProductLink)
            throws IOException {
        String id = aProductLink.id().orElseThrow(
                () -> new IOException(MSG_MISSING_TRAILING_PATH + aProductLink.href().orElse("")));
        CdashProduct p;
        try {
            // CDASH is fetched by the trailing component only, as ADaM and SENDIG are.
            p = aClient.getCdashVersion(id);
        } catch (IOException ex) {
            IOException fatal = explainCdiscApiException(ex, "CDASH version id=" + id);
            if (fatal != null) {
                throw fatal;
            }
            LOGGER.log(WARNING, ex.getMessage(), ex);
            return Stream.empty();
        }
        return getMetadataForCdashProduct(aClient, p, aProductLink);
    }

    protected Stream<MetadataRecord> getMetadataForCdashigVersion(CdiscLibraryClient aClient, Link aProductLink)
            throws IOException {
        String id = aProductLink.id().orElseThrow(
                () -> new IOException(MSG_MISSING_TRAILING_PATH + aProductLink.href().orElse("")));
        CdashProduct p;
        try {
            p = aClient.getCdashigVersion(id);
        } catch (IOException ex) {
            IOException fatal = explainCdiscApiException(ex, "CDASHIG version id=" + id);
            if (fatal != null) {
                throw fatal;
            }
            LOGGER.log(WARNING, ex.getMessage(), ex);
            return Stream.empty();
        }

        // CDASHIG reuses the CDASH mapper because getCdashigVersion returns a CdashProduct.
        return getMetadataForCdashProduct(aClient, p, aProductLink);
    }

    //@formatter:off
    protected Stream<MetadataRecord> getMetadataForADAMProduct(CdiscLibraryClient aClient, AdamProduct aProduct, Link aProductLink)
            throws IOException {
        //@formatter:on

        // -
        String standardName = aProductLink.id(2).orElseThrow(
                () -> new IOException(MSG_MISSING_PATH_INDEX_2 + aProductLink.href().orElse("")));
        // Standard name and version come from the link, not from the product body. They are read
        // before the stream is built, so a malformed link throws here rather than while streaming.
        String standardVersion = aProductLink.id().orElseThrow(
                () -> new IOException(MSG_MISSING_TRAILING_PATH + aProductLink.href().orElse("")));

        // -
        String productName = aProduct.name().orElse("");
        // Product-level fields are read once and copied into every row. A missing field becomes an
        // empty string, not null.
        String productLabel = aProduct.label().orElse("");
        String productDescription = aProduct.description().orElse("");
        String productSource = aProduct.source().orElse("");
        String productEffectiveDate = aProduct.effectiveDate().orElse("");
        String productRegistrationStatus = aProduct.registrationStatus().orElse("");
        String productVersion = aProduct.version().orElse("");

        // Rows are nested as data structure, then variable set, then variable. A data structure
        // with no variable sets, or a set with no variables, produces no rows at all, and ADaM
        // rows leave every class column empty.
        return aProduct.dataStructures().stream().flatMap(ads -> {
            // -
            String dsOrdinal = ads.ordinal().orElse("");
            String dsName = ads.name().orElse("");
            String dsLabel = ads.label().orElse("");
            String dsDescription = ads.description().orElse("");
            String dsClass = ads.className().orElse("");
            String dsSubClassName = ads.subClass().orElse("");
            String dsStatus = ads.status().orElse("");

            return ads.analysisVariableSets().stream().flatMap(varSet -> {
                // -
                String vsOrdinal = varSet.ordinal().orElse("");
                String vsName = varSet.name().orElse("");
                String vsLabel = varSet.label().orElse("");

                return varSet.analysisVariables().stream().map(variable -> {
                    // -
                    String cdlName = variable.codelistLink().flatMap(Link::id).orElse("");

                    // -
                    List<String> valList = variable.valueList();
                    // A non-empty inline value list wins; only otherwise is the value-list link's
                    // href used. With neither, the column is the empty string.
                    String valListStr;
                    if (!valList.isEmpty()) {
                        valListStr = listToString(valList);
                    } else {
                        valListStr = variable.valuelistLink().flatMap(Link::href).orElse("");
                    }

                    // -
                    return MetadataRecord.builder()
                            // -
                            .standardName(standardName)
                            .standardVersion(standardVersion)
                            // -
                            .productName(productName)
                            .productLabel(productLabel)
                            .productDescription(productDescription)
                            .productSource(productSource)
                            .productEffectiveDate(productEffectiveDate)
                            .productRegistrationStatus(productRegistrationStatus)
                            .productVersion(productVersion)
                            // -
                            .classOrdinal("")
                            .className("")
                            .classLabel("")
                            .classDescription("")
                            // -
                            .dataStructureOrdinal(dsOrdinal)
                            .dataStructureName(dsName)
                            .dataStructureLabel(dsLabel)
                            .dataStructureDescription(dsDescription)
                            .dataStructureClass(dsClass)
                            .dataStructureSubClass(dsSubClassName)
                            .dataStructureStatus(dsStatus)
                            // -
                            .varSetOrdinal(vsOrdinal)
                            .varSetName(vsName)
                            .varSetLabel(vsLabel)
                            // -
                            .ordinal(variable.ordinal().orElse(""))
                            .name(variable.name().orElse(""))
                            .label(variable.label().orElse(""))
                            .description(variable.description().orElse(""))
                            .role("")
                            .roleDescription("")
                            .core(variable.core().orElse(""))
                            .simpleDatatype(variable.simpleDatatype().orElse(""))
                            .valueList(valListStr)
                            .codelist(cdlName)
                            .usageRestrictions("")
                            .notes("")
                            .examples("")
                            .describedValueDomain("")
                            .questionText("")
                            .prompt("")
                            .implementationNotes("")
                            .completionInstructions("")
                            .mappingInstructions("")
                            .domainSpecific(null)
                            .dataStructure("")
                            .variableSet("")
                            // -
                            .build();
                });
            });
        });
    }

    /**
     * For each class, its dataset variables come first and its class-level variables follow,
     * joined into one stream. SDTM has no variable sets, so those columns are empty on every row.
     */
    protected Stream<MetadataRecord> getMetadataForSdtmProduct(CdiscLibraryClient aClient, SdtmProduct aProduct,
            Link aProductLink) throws IOException {
        // -
        String standardName = aProductLink.id(2).orElseThrow(
                () -> new IOException(MSG_MISSING_PATH_INDEX_2 + aProductLink.href().orElse("")));
        String standardVersion = aProductLink.id().orElseThrow(
                () -> new IOException(MSG_MISSING_TRAILING_PATH + aProductLink.href().orElse("")));

        // -
        String productName = aProduct.name().orElse("");
        String productLabel = aProduct.label().orElse("");
        String productDescription = aProduct.description().orElse("");
        String productSource = aProduct.source().orElse("");
        String productEffectiveDate = aProduct.effectiveDate().orElse("");
        String productRegistrationStatus = aProduct.registrationStatus().orElse("");
        String productVersion = aProduct.version().orElse("");

        return aProduct.classes().stream().flatMap(cls -> {
            // -
            String classOrdinal = cls.ordinal().orElse("");
            String className = cls.name().orElse("");
            String classLabel = cls.label().orElse("");
            String classDescr = cls.description().orElse("");

            // Dataset rows carry class, dataset and variable fields. The data structure class,
            // sub-class and status columns stay empty for SDTM.
            Stream<MetadataRecord> datasetVarStream = cls.datasets().stream().flatMap(ds -> {
                // -
                String dsOrdinal = ds.ordinal().orElse("");
                String dsName = ds.name().orElse("");
                String dsLabel = ds.label().orElse("");
                String dsDescr = ds.description().orElse("");

                return ds.datasetVariables().stream().map(variable -> {
                    // -
                    String cdlName = variable.codelistLink().flatMap(Link::id).orElse("");

                    // -
                    List<String> valList = variable.valueList();
                    // SDTM always formats the inline list and has no link fallback. A variable
                    // without an inline list therefore gets an empty value-list column.
                    String valListStr = listToString(valList);

                    // -
                    return MetadataRecord.builder()
                            // -
                            .standardName(standardName)
                            .standardVersion(standardVersion)
                            // -
                            .productName(productName)
                            .productLabel(productLabel)
                            .productDescription(productDescription)
                            .productSource(productSource)
                            .productEffectiveDate(productEffectiveDate)
                            .productRegistrationStatus(productRegistrationStatus)
                            .productVersion(productVersion)
                            // -
                            .classOrdinal(classOrdinal)
                            .className(className)
                            .classLabel(classLabel)
                            .classDescription(classDescr)
                            // -
                            .dataStructureOrdinal(dsOrdinal)
                            .dataStructureName(dsName)
                            .dataStructureLabel(dsLabel)
                            .dataStructureDescription(dsDescr)
                            .dataStructureClass("")
                            .dataStructureSubClass("")
                            .dataStructureStatus("")
                            // -
                            .varSetOrdinal("")
                            .varSetName("")
                            .varSetLabel("")
                            // -
                            .ordinal(variable.ordinal().orElse(""))
                            .name(variable.name().orElse(""))
                            .label(variable.label().orElse(""))
                            .description(variable.description().orElse(""))
                            .role(variable.role().orElse(""))
                            .roleDescription(variable.roleDescription().orElse(""))
                            .simpleDatatype(variable.simpleDatatype().orElse(""))
                            .core(variable.core().orElse(""))
                            .usageRestrictions(variable.usageRestrictions().orElse(""))
                            .notes(variable.notes().orElse(""))
                            .examples(variable.examples().orElse(""))
                            .describedValueDomain(variable.describedValueDomain().orElse(""))
                            .valueList(valListStr)
                            .codelist(cdlName)
                            // -
                            .questionText("")
                            .prompt("")
                            .implementationNotes("")
                            .completionInstructions("")
                            .mappingInstructions("")
                            .domainSpecific(false)
                            .dataStructure("")
                            .variableSet("")
                            // -
                            .build();
                });
            });

            // Class-level variables belong to no dataset, so every data structure column in their
            // rows is an empty string.
            Stream<MetadataRecord> classVarStream = cls.classVariables().stream().map(variable -> {
                // -
                String cdlName = variable.codelistLink().flatMap(Link::id).orElse("");

                // -
                List<String> valList = variable.valueList();
                String valListStr = listToString(valList);

                // -
                return MetadataRecord.builder()
                        .standardName(standardName)
                        .standardVersion(standardVersion)
                        // -
                        .productName(productName)
                        .productLabel(productLabel)
                        .productDescription(productDescription)
                        .productSource(productSource)
                        .productEffectiveDate(productEffectiveDate)
                        .productRegistrationStatus(productRegistrationStatus)
                        .productVersion(productVersion)
                        // -
                        .classOrdinal(classOrdinal)
                        .className(className)
                        .classLabel(classLabel)
                        .classDescription(classDescr)
                        // -
                        .dataStructureOrdinal("")
                        .dataStructureName("")
                        .dataStructureLabel("")
                        .dataStructureDescription("")
                        .dataStructureClass("")
                        .dataStructureSubClass("")
                        .dataStructureStatus("")
                        // -
                        .varSetOrdinal("")
                        .varSetName("")
                        .varSetLabel("")
                        // -
                        .ordinal(variable.ordinal().orElse(""))
                        .name(variable.name().orElse(""))
                        .label(variable.label().orElse(""))
                        .description(variable.description().orElse(""))
                        .role(variable.role().orElse(""))
                        .roleDescription(variable.roleDescription().orElse(""))
                        .simpleDatatype(variable.simpleDatatype().orElse(""))
                        .core(variable.core().orElse(""))
                        .usageRestrictions(variable.usageRestrictions().orElse(""))
                        .notes(variable.notes().orElse(""))
                        .examples(variable.examples().orElse(""))
                        .describedValueDomain(variable.describedValueDomain().orElse(""))
                        .codelist(cdlName)
                        .valueList(valListStr)
                        // -
                        .questionText("")
                        .prompt("")
                        .implementationNotes("")
                        .completionInstructions("")
                        .mappingInstructions("")
                        .domainSpecific(false)
                        .dataStructure("")
                        .variableSet("")
                        // -
                        .build();
            });

            // Within each class, dataset variables precede class variables; classes keep the
            // product's own order.
            return Stream.concat(datasetVarStream, classVarStream);
        });
    }

    /**
     * Builds two streams: fields under classes and their domains, then fields of domains attached
     * directly to the product. CDASH has no variable sets, so those columns are never set.
     */
    protected Stream<MetadataRecord> getMetadataForCdashProduct(CdiscLibraryClient aClient, CdashProduct aProduct,
            Link aProductLink) throws IOException {
        // -
        String standardName = aProductLink.id(2).orElseThrow(
                () -> new IOException(MSG_MISSING_PATH_INDEX_2 + aProductLink.href().orElse("")));
        String standardVersion = aProductLink.id().orElseThrow(
                () -> new IOException(MSG_MISSING_TRAILING_PATH + aProductLink.href().orElse("")));

        // -
        String productName = aProduct.name().orElse("");
        String productLabel = aProduct.label().orElse("");
        String productDescription = aProduct.description().orElse("");
        String productSource = aProduct.source().orElse("");
        String productEffectiveDate = aProduct.effectiveDate().orElse("");
        String productRegistrationStatus = aProduct.registrationStatus().orElse("");
        String productVersion = aProduct.version().orElse("");

        // Each row carries class, domain and field data. The domain's status goes into
        // dataStructureStatus, and the domain description columns are left empty.
        Stream<MetadataRecord> classScopedStream = aProduct.classes().stream().flatMap(cls -> {
            // -
            String classOrdinal = cls.ordinal().orElse("");
            String className = cls.name().orElse("");
            String classLabel = cls.label().orElse("");
            String classDescr = cls.description().orElse("");

            return cls.domains().stream().flatMap(domain -> {
                // -
                String dsOrdinal = domain.ordinal().orElse("");
                String dsName = domain.name().orElse("");
                String dsLabel = domain.label().orElse("");
                String dsStatus = domain.status().orElse("");

                // CDASH fields take their value list only from the link's href; there is no inline
                // list here. The field's definition, question text, prompt and instruction texts
                // are copied as given.
                return domain.fields().stream().map(variable -> {
                    // -
                    String cdlName = variable.codelistLink().flatMap(Link::id).orElse("");

                    // -
                    String valListStr = variable.valuelistLink().flatMap(Link::href).orElse("");

                    // -
                    return MetadataRecord.builder()
                            // -
                            .standardName(standardName)
                            .standardVersion(standardVersion)
                            // -
                            .productName(productName)
                            .productLabel(productLabel)
                            .productDescription(productDescription)
                            .productSource(productSource)
                            .productEffectiveDate(productEffectiveDate)
                            .productRegistrationStatus(productRegistrationStatus)
                            .productVersion(productVersion)
                            // -
                            .classOrdinal(classOrdinal)
                            .className(className)
                            .classLabel(classLabel)
                            .classDescription(classDescr)
                            // -
                            .dataStructureOrdinal(dsOrdinal)
                            .dataStructureName(dsName)
                            .dataStructureLabel(dsLabel)
                            .dataStructureDescription("")
                            .dataStructureClass("")
                            .dataStructureSubClass("")
                            .dataStructureStatus(dsStatus)
                            // -
                            .ordinal(variable.ordinal().orElse(""))
                            .name(variable.name().orElse(""))
                            .label(variable.label().orElse(""))
                            .description("")
                            .role("")
                            .roleDescription("")
                            .core(variable.core().orElse(""))
                            .simpleDatatype(variable.simpleDatatype().orElse(""))
                            .usageRestrictions("")
                            .notes("")
                            .examples("")
                            .describedValueDomain("")
                            .codelist(cdlName)
                            .valueList(valListStr)
                            .definition(variable.definition().orElse(""))
                            .questionText(variable.questionText().orElse(""))
                            .prompt(variable.prompt().orElse(""))
                            .implementationNotes(variable.implementationNotes().orElse(""))
                            .completionInstructions(variable.completionInstructions().orElse(""))
                            .mappingInstructions(variable.mappingInstructions().orElse(""))
                            .domainSpecific(variable.domainSpecific().orElse(null))
                            .dataStructure("")
                            .variableSet("")
                            // -
                            .build();
                });
            });
        });

        // Domains attached to the product directly. The builder calls here set no class fields, so
        // those columns hold whatever the record builder leaves unset.
        Stream<MetadataRecord> bareDomainStream = aProduct.domains().stream().flatMap(domain -> {
            // -
            String dsOrdinal = domain.ordinal().orElse("");
            String dsName = domain.name().orElse("");
            String dsLabel = domain.label().orElse("");
            String dsStatus = domain.status().orElse("");

            return domain.fields().stream().map(variable -> {
                // -
                String cdlName = variable.codelistLink().flatMap(Link::id).orElse("");

                // -
                String valListStr = variable.valuelistLink().flatMap(Link::href).orElse("");

                // -
                return MetadataRecord.builder()
                        // -
                        .standardName(standardName)
                        .standardVersion(standardVersion)
                        // -
                        .productName(productName)
                        .productLabel(productLabel)
                        .productDescription(productDescription)
                        .productSource(productSource)
                        .productEffectiveDate(productEffectiveDate)
                        .productRegistrationStatus(productRegistrationStatus)
                        .productVersion(productVersion)
                        // -
                        .dataStructureOrdinal(dsOrdinal)
                        .dataStructureName(dsName)
                        .dataStructureLabel(dsLabel)
                        .dataStructureDescription("")
                        .dataStructureClass("")
                        .dataStructureSubClass("")
                        .dataStructureStatus(dsStatus)
                        // -
                        .ordinal(variable.ordinal().orElse(""))
                        .name(variable.name().orElse(""))
                        .label(variable.label().orElse(""))
                        .description("")
                        .role("")
                        .roleDescription("")
                        .core(variable.core().orElse(""))
                        .simpleDatatype(variable.simpleDatatype().orElse(""))
                        .usageRestrictions("")
                        .notes("")
                        .examples("")
                        .describedValueDomain("")
                        .codelist(cdlName)
                        .valueList(valListStr)
                        .definition(variable.definition().orElse(""))
                        .questionText(variable.questionText().orElse(""))
                        .prompt(variable.prompt().orElse(""))
                        .implementationNotes(variable.implementationNotes().orElse(""))
                        .completionInstructions(variable.completionInstructions().orElse(""))
                        .mappingInstructions(variable.mappingInstructions().orElse(""))
                        .domainSpecific(variable.domainSpecific().orElse(null))
                        .dataStructure("")
                        .variableSet("")
                        // -
                        .build();
            });
        });

        // Class-scoped rows always come before the rows of product-level domains.
        return Stream.concat(classScopedStream, bareDomainStream);
    }

    /**
     * Formats a list for a single cell. Null or empty gives an empty string, and one element is
     * returned as is; for example, [A, B] becomes "A", "B", with each element quoted and the
     * elements separated by a comma and a space.
     */
    private String listToString(List<String> aList) {
        if (isEmptyOrNull(aList)) {
            return "";
        } else if (aList.size() == 1) {
            return aList.get(0);
        } else {
            return "\"" + String.join("\", \"", aList) + "\"";
        }
    }

    /**
     * Fetches one CT package by the link's last component and flattens it to one record per term.
     * Package and codelist fields are copied onto each term row.
     */
    protected Stream<CodelistRecord> getCodelistsInProductImpl(CdiscLibraryClient aClient, Link aProductLink)
            throws IOException {
        // -
        String id = aProductLink.id().orElseThrow(
                () -> new IOException(MSG_MISSING_TRAILING_PATH + aProductLink.href().orElse("")));
        // When reached through getCodelistsInProduct, this component has already been checked to
        // be packages, so every row's productName holds that value. productVersion is the package
        // id.
        String productName = aProductLink.id(-1).orElseThrow(
                () -> new IOException("Unexpected CDISC Library response shape: missing path component at index -1 for "
                        + aProductLink.href().orElse("")));

        // -
        CtPackage pkg;
        try {
            pkg = aClient.getCtPackage(id);
        } catch (IOException ex) {
            // Fatal statuses are rethrown here; getCodelistsInProduct then wraps them as unchecked
            // and the whole codelist load stops.
            IOException fatal = explainCdiscApiException(ex, "while loading codelist package " + id);
            if (fatal != null) {
                throw fatal;
            }
            LOGGER.log(WARNING, ex.getMessage(), ex);
            return Stream.empty();
        } catch (RuntimeException ex) {
            // Runtime failures while fetching or reading the package are also logged and the
            // package skipped. Only fatal API statuses and missing link components can stop the
            // load.
            LOGGER.log(WARNING, ex.getMessage(), ex);
            return Stream.empty();
        }
        String pkgName = pkg.name().orElse("");
        String pkgLabel = pkg.label().orElse("");
        String pkgDescription = pkg.description().orElse("");
        String pkgSource = pkg.source().orElse("");
        String pkgEffectiveDate = pkg.effectiveDate().orElse("");
        String pkgRegistrationStatus = pkg.registrationStatus().orElse("");
        String pkgVersion = pkg.version().orElse("");

        return pkg.codelists().stream().flatMap(cdl -> {
            // -
            String cdlConceptId = cdl.conceptId().orElse("");
            // Kept as a Boolean so that an absent flag stays null and the parser stores MIS
            // instead of false.
            Boolean cdlExtensible = cdl.extensible().orElse(null);
            String cdlName = cdl.name().orElse("");
            String cdlSubmissionValue = cdl.submissionValue().orElse("");
            String cdlDefinition = cdl.definition().orElse("");
            String cdlPreferredTerm = cdl.preferredTerm().orElse("");
            // Synonyms are joined with listToString, so two synonyms end up quoted and
            // comma-separated in one cell.
            String cdlSynonyms = listToString(cdl.synonyms());

            // Each term becomes one row. A codelist without terms contributes nothing, so its
            // codelist fields do not appear in the table at all.
            return cdl.terms().stream().map(term -> {
                return CodelistRecord.builder()
                        // -
                        .productName(productName)
                        .productVersion(id)
                        // -
                        .packageName(pkgName)
                        .packageLabel(pkgLabel)
                        .packageDescription(pkgDescription)
                        .packageSource(pkgSource)
                        .packageEffectiveDate(pkgEffectiveDate)
                        .packageRegistrationStatus(pkgRegistrationStatus)
                        .packageVersion(pkgVersion)
                        // -
                        .codelistConceptId(cdlConceptId)
                        .codelistExtensible(cdlExtensible)
                        .codelistName(cdlName)
                        .codelistSubmissionValue(cdlSubmissionValue)
                        .codelistDefinition(cdlDefinition)
                        .codelistPreferredTerm(cdlPreferredTerm)
                        .codelistSynonyms(cdlSynonyms)
                        // -
                        .termConceptId(term.conceptId().orElse(""))
                        .termSubmissionValue(term.submissionValue().orElse(""))
                        .termDefinition(term.definition().orElse(""))
                        .termPreferredTerm(term.preferredTerm().orElse(""))
                        .termSynonyms(listToString(term.synonyms()))
                        // -
                        .build();
            });
        });
    }

    /** Parser that fills the metadata table columns from {@link MetadataRecord}s. */
    private static class MetadataRecordTableParser extends AbstractTableDataParser<MetadataRecord> {

        /**
         * Passes provider, metadata and optional listener to AbstractTableDataParser. The columns
         * it fills come from aMeta.
         */
        MetadataRecordTableParser(@NonNull IDataTableProvider aProvider, @NonNull DataTableMeta aMeta,
                @Nullable ILoadingProgressListener aListener) {
            super(aProvider, aMeta, aListener);
        }

        /**
         * Converts ordinal strings for the LONG columns. A value isBlankOrNull accepts becomes
         * MIS, "12" becomes 12 and "1a" becomes MIS_ERROR, so bad data stays distinct from absent
         * data.
         */
        private void addStringAsLong(String aString, CachedDataTableColumn aDataColumn) {
            if (isBlankOrNull(aString)) {
                aDataColumn.addElement(MissingValue.MIS);
            } else {
                try {
                    long val = Long.parseLong(aString);
                    aDataColumn.addElement(val);
                } catch (NumberFormatException e) {
                    aDataColumn.addElement(MissingValue.MIS_ERROR);
                }
            }
        }

        /**
         * Null becomes the empty string before interning through CDT.intern, so string cells
         * always receive a non-null value.
         */
        @SuppressWarnings("java:S6056")
        private void addString(String aString, CachedDataTableColumn aDataColumn) {
            aDataColumn.addElement(CDT.intern(aString != null ? aString : ""));
        }

        /**
         * A null Boolean is stored as MIS; true and false are stored as they are.
         */
        private void addBoolean(@Nullable Boolean aValue, CachedDataTableColumn aDataColumn) {
            aDataColumn.addElement(aValue != null ? aValue : MissingValue.MIS);
        }

        /**
         * Maps a column name to a consumer that appends that column's value from one record. Every
         * column added in provideForMetaData needs a case here, and each consumer adds exactly one
         * element per record so that all columns keep the same length.
         */
        @SuppressWarnings("java:S3776")
        @Nullable
        Consumer<MetadataRecord> getConsumerFor(DataTableColumnMeta aMetaColumn, CachedDataTableColumn aDataColumn) {
            Consumer<MetadataRecord> consumer;

            switch (aMetaColumn.getName()) {
            case "standardName" -> consumer = m -> addString(m.getStandardName(), aDataColumn);
            case "standardVersion" -> consumer = m -> addString(m.getStandardVersion(), aDataColumn);
            case "productName" -> consumer = m -> addString(m.getProductName(), aDataColumn);
            case "productLabel" -> consumer = m -> addString(m.getProductLabel(), aDataColumn);
            case "productDescription" -> consumer = m -> addString(m.getProductDescription(), aDataColumn);
            case "productSource" -> consumer = m -> addString(m.getProductSource(), aDataColumn);
            case "productEffectiveDate" -> consumer = m -> addString(m.getProductEffectiveDate(), aDataColumn);
            case "productRegistrationStatus" -> consumer = m -> addString(m.getProductRegistrationStatus(), aDataColumn);
            case "productVersion" -> consumer = m -> addString(m.getProductVersion(), aDataColumn);
            case "classOrdinal" -> consumer = m -> addStringAsLong(m.getClassOrdinal(), aDataColumn);
            case "className" -> consumer = m -> addString(m.getClassName(), aDataColumn);
            case "classLabel" -> consumer = m -> addString(m.getClassLabel(), aDataColumn);
            case "classDescription" -> consumer = m -> addString(m.getClassDescription(), aDataColumn);
            case "dataStructureOrdinal" -> consumer = m -> addStringAsLong(m.getDataStructureOrdinal(), aDataColumn);
            case "dataStructureName" -> consumer = m -> addString(m.getDataStructureName(), aDataColumn);
            case "dataStructureLabel" -> consumer = m -> addString(m.getDataStructureLabel(), aDataColumn);
            case "dataStructureDescription" -> consumer = m -> addString(m.getDataStructureDescription(), aDataColumn);
            case "dataStructureClass" -> consumer = m -> addString(m.getDataStructureClass(), aDataColumn);
            case "dataStructureSubClass" -> consumer = m -> addString(m.getDataStructureSubClass(), aDataColumn);
            case "dataStructureStatus" -> consumer = m -> addString(m.getDataStructureStatus(), aDataColumn);
            case "varSetOrdinal" -> consumer = m -> addStringAsLong(m.getVarSetOrdinal(), aDataColumn);
            case "varSetName" -> consumer = m -> addString(m.getVarSetName(), aDataColumn);
            case "varSetLabel" -> consumer = m -> addString(m.getVarSetLabel(), aDataColumn);
            case "ordinal" -> consumer = m -> addStringAsLong(m.getOrdinal(), aDataColumn);
            case "name" -> consumer = m -> addString(m.getName(), aDataColumn);
            case "label" -> consumer = m -> addString(m.getLabel(), aDataColumn);
            case "description" -> consumer = m -> addString(m.getDescription(), aDataColumn);
            case "role" -> consumer = m -> addString(m.getRole(), aDataColumn);
            case "roleDescription" -> consumer = m -> addString(m.getRoleDescription(), aDataColumn);
            case "core" -> consumer = m -> addString(m.getCore(), aDataColumn);
            case "simpleDatatype" -> consumer = m -> addString(m.getSimpleDatatype(), aDataColumn);
            case "usageRestrictions" -> consumer = m -> addString(m.getUsageRestrictions(), aDataColumn);
            case "notes" -> consumer = m -> addString(m.getNotes(), aDataColumn);
            case "examples" -> consumer = m -> addString(m.getExamples(), aDataColumn);
            case "describedValueDomain" -> consumer = m -> addString(m.getDescribedValueDomain(), aDataColumn);
            case "valueList" -> consumer = m -> addString(m.getValueList(), aDataColumn);
            case "codelist" -> consumer = m -> addString(m.getCodelist(), aDataColumn);
            case "questionText" -> consumer = m -> addString(m.getQuestionText(), aDataColumn);
            case "prompt" -> consumer = m -> addString(m.getPrompt(), aDataColumn);
            case "implementationNotes" -> consumer = m -> addString(m.getImplementationNotes(), aDataColumn);
            case "completionInstructions" -> consumer = m -> addString(m.getCompletionInstructions(), aDataColumn);
            case "mappingInstructions" -> consumer = m -> addString(m.getMappingInstructions(), aDataColumn);
            case "domainSpecific" -> consumer = m -> addBoolean(m.getDomainSpecific(), aDataColumn);
            case "dataStructure" -> consumer = m -> addString(m.getDataStructure(), aDataColumn);
            case "variableSet" -> consumer = m -> addString(m.getVariableSet(), aDataColumn);
            // Unknown names give null, which addData2Column turns into one null element per row.
            default -> consumer = null;
            }

            return consumer;
        }

        /**
         * Called for each column with a slice of buffered rows. The consumer is looked up once per
         * call and then applied to every row in order, so each column's element order matches row
         * order.
         */
        protected void addData2Column(List<MetadataRecord> aRowSlice, int aColumnIndex,
                DataTableColumnMeta aMetaColumn, CachedDataTableColumn aDataColumn) {
            Consumer<MetadataRecord> cs = getConsumerFor(aMetaColumn, aDataColumn);

            for (int i = 0; i < aRowSlice.size(); i++) {
                MetadataRecord row = aRowSlice.get(i);
                if (cs != null) {
                    cs.accept(row);
                } else {
                    // Pads an unmatched column with null so its length still equals the number of
                    // rows.
                    aDataColumn.addElement(null);
                }
            }
        }
    }

    /** Parser that fills the codelist table columns from {@link CodelistRecord}s. */
    private static class CodelistRecordTableParser extends AbstractTableDataParser<CodelistRecord> {

        /**
         * Same wiring as the metadata parser, but for codelist rows.
         */
        CodelistRecordTableParser(@NonNull IDataTableProvider aProvider, @NonNull DataTableMeta aMeta,
                @Nullable ILoadingProgressListener aListener) {
            super(aProvider, aMeta, aListener);
        }

        /**
         * Null becomes the empty string before interning, as in the metadata parser.
         */
        @SuppressWarnings("java:S6056")
        private void addString(String aValue, CachedDataTableColumn aDataColumn) {
            aDataColumn.addElement(CDT.intern(aValue != null ? aValue : ""));
        }

        /**
         * Used only for codelistExtensible; null becomes MIS.
         */
        private void addBoolean(@Nullable Boolean aValue, CachedDataTableColumn aDataColumn) {
            aDataColumn.addElement(aValue != null ? aValue : MissingValue.MIS);
        }

        /**
         * Every column added in provideForCodelists needs a case here. Each consumer appends one
         * element per record so that the columns stay aligned.
         */
        @SuppressWarnings("java:S3776")
        @Nullable
        Consumer<CodelistRecord> getConsumerFor(DataTableColumnMeta aMetaColumn, CachedDataTableColumn aDataColumn) {
            Consumer<CodelistRecord> consumer;

            switch (aMetaColumn.getName()) {
            case "productName" -> consumer = m -> addString(m.getProductName(), aDataColumn);
            case "productVersion" -> consumer = m -> addString(m.getProductVersion(), aDataColumn);
            case "packageName" -> consumer = m -> addString(m.getPackageName(), aDataColumn);
            case "packageLabel" -> consumer = m -> addString(m.getPackageLabel(), aDataColumn);
            case "packageDescription" -> consumer = m -> addString(m.getPackageDescription(), aDataColumn);
            case "packageSource" -> consumer = m -> addString(m.getPackageSource(), aDataColumn);
            case "packageEffectiveDate" -> consumer = m -> addString(m.getPackageEffectiveDate(), aDataColumn);
            case "packageRegistrationStatus" -> consumer = m -> addString(m.getPackageRegistrationStatus(), aDataColumn);
            case "packageVersion" -> consumer = m -> addString(m.getPackageVersion(), aDataColumn);
            case "codelistConceptId" -> consumer = m -> addString(m.getCodelistConceptId(), aDataColumn);
            case "codelistExtensible" -> consumer = m -> addBoolean(m.getCodelistExtensible(), aDataColumn);
            case "codelistName" -> consumer = m -> addString(m.getCodelistName(), aDataColumn);
            case "codelistSubmissionValue" -> consumer = m -> addString(m.getCodelistSubmissionValue(), aDataColumn);
            case "codelistDefinition" -> consumer = m -> addString(m.getCodelistDefinition(), aDataColumn);
            case "codelistPreferredTerm" -> consumer = m -> addString(m.getCodelistPreferredTerm(), aDataColumn);
            case "codelistSynonyms" -> consumer = m -> addString(m.getCodelistSynonyms(), aDataColumn);
            case "termConceptId" -> consumer = m -> addString(m.getTermConceptId(), aDataColumn);
            case "termSubmissionValue" -> consumer = m -> addString(m.getTermSubmissionValue(), aDataColumn);
            case "termDefinition" -> consumer = m -> addString(m.getTermDefinition(), aDataColumn);
            case "termPreferredTerm" -> consumer = m -> addString(m.getTermPreferredTerm(), aDataColumn);
            case "termSynonyms" -> consumer = m -> addString(m.getTermSynonyms(), aDataColumn);
            // Unknown names give null; addData2Column then fills that column with nulls.
            default -> consumer = null;
            }

            return consumer;
        }

        /**
         * The consumer is looked up once per slice and applied to each row in order, keeping every
         * column's length equal to the number of rows.
         */
        protected void addData2Column(List<CodelistRecord> aRowSlice, int aColumnIndex,
                DataTableColumnMeta aMetaColumn, CachedDataTableColumn aDataColumn) {
            Consumer<CodelistRecord> cs = getConsumerFor(aMetaColumn, aDataColumn);

            for (int i = 0; i < aRowSlice.size(); i++) {
                CodelistRecord row = aRowSlice.get(i);
                if (cs != null) {
                    cs.accept(row);
                } else {
                    // Keeps an unmatched column aligned with the others by adding one null per
                    // row.
                    aDataColumn.addElement(null);
                }
            }
        }
    }
}
