/*
 * Runs the CDISC library and table suppliers against a local HTTP server that answers API paths
 * from JSON files in a data folder and accepts one API key. The server starts once for the class.
 * Before each test, the URL and key system properties are pointed at it, and the tests that change
 * these properties rely on that reset. After all tests, the values found at start are put back.
 * Helpers walk the path a host takes: supplier, provider, library, member, table, then a cell
 * looked up by column name.
 */
package net.ralsania.datatable.provider.cdisc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import net.ralsania.cdisc.library.api.dev.CdiscLibraryStandInServer;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.ILibraryProvider;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.cdisc.library.CdiscApiLibrary;
import net.ralsania.datatable.provider.cdisc.library.CdiscLibrarySupplier;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CdiscJobsTest {

    private static final String KEY = "test-key";
    private static final String URL_SETTING = "cdisc.library.api.url";
    private static final String KEY_SETTING = "cdisc.library.api.key";
    private static final String API = "https://api.library.cdisc.org/api";
    private static final URI LIBRARY_URI = URI.create(API);

    private static HttpServer server;
    /**
     * The two properties as they stood before the first test; null means the property was unset,
     * and restoring it then clears it.
     */
    private static @Nullable String savedUrl;
    private static @Nullable String savedKey;

    @BeforeAll
    static void startServer() throws IOException {
        savedUrl = System.getProperty(URL_SETTING);
        savedKey = System.getProperty(KEY_SETTING);
        // Port 0 lets the system pick a free port, so the base URL has to be read back from the
        // server, as pointAtServer does before each test.
        server = CdiscLibraryStandInServer.start(0, Path.of("stubs/cdisc-library"), KEY);
    }

    @BeforeEach
    void pointAtServer() {
        // Reset before every test because several tests clear the key, set a wrong one or aim the
        // URL elsewhere, and none of them undo it.
        setting(URL_SETTING, CdiscLibraryStandInServer.baseUrl(server));
        setting(KEY_SETTING, KEY);
    }

    @AfterAll
    static void stopServer() {
        // stop(0) closes without waiting for open exchanges; restoring the saved values afterwards
        // keeps later classes in the same JVM from seeing this server's settings.
        server.stop(0);
        setting(URL_SETTING, savedUrl);
        setting(KEY_SETTING, savedKey);
    }

    @Test
    void opensTheLibraryNamedByItsPropertyWithTheKeyProperty() throws IOException {
        // With the key property cleared, the key that reaches the client is expected to come from
        // the property map passed to provide, as the last assertion checks.
        setting(KEY_SETTING, null);
        ILibraryProvider provider = libraryProvider();
        // The library-name property defaults to CDISC; the provider must list it first and the API
        // key property second.
        Property name = ILibraryProvider.libraryNameProperty(LIBRARY_URI, CdiscLibrarySupplier.FI_CDISC_LIB, "CDISC");
        assertEquals(List.of(name, CdiscApiTableProvider.API_KEY),
                provider.getProviderProperties(LIBRARY_URI, CdiscLibrarySupplier.FI_CDISC_LIB));

        IDataTableLibrary lib = provider.provide(LIBRARY_URI, CdiscLibrarySupplier.FI_CDISC_LIB,
                Map.of(name, "MYLIB", CdiscApiTableProvider.API_KEY, KEY));
        assertEquals("MYLIB", lib.getName());
        assertEquals(KEY, ((CdiscApiLibrary) lib).getClient().apiKey());
    }

    @Test
    void listsTheMembersRoutedToTheTableSupplier() throws IOException {
        IDataTableLibrary lib = library();
        assertEquals("CDISC", lib.getName());
        // The expected order puts the two summary members first, then the standards, then the CT
        // packages, so index 6 is sdtmig-3-4 and index 8 is sdtmct-2024-03-29.
        List<? extends ILibraryMember> members = libraryProvider().provideLibraryMembers(lib).toList();
        assertEquals(List.of("# METADATA", "# CODELISTS", "adamig-1-1", "cdash-1-2", "cdashig-2-2", "sdtm-2-0",
                "sdtmig-3-4", "sendig-3-1", "sdtmct-2024-03-29", "adamct-2024-03-29"),
                members.stream().map(ILibraryMember::getName).toList());
        assertEquals("CodeLists in sdtmct-2024-03-29", members.get(8).getLabel());
        assertEquals("MetaData in sdtmig-3-4", members.get(6).getLabel());
        // Every member carries the table file info, so loading any member goes to the table
        // supplier, not back to the library supplier.
        assertTrue(members.stream().allMatch(m -> CdiscApiProviderSupplier.FI_CDISC_TBL.equals(m.getFileInfo())));
    }

    /**
     * The '|' delimiter and the single quotes keep the value list with its commas and spaces as
     * one argument. String.valueOf turns each cell into text, so one string column can check cells
     * of any type; for the sendig-3-1 row, row 1's ordinal must print as 7.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "adamig-1-1  | 3 | 2 | valueList    | '\"Y\", \"N\"'",
        "sdtm-2-0    | 3 | 0 | name         | --TERM",
        "sdtmig-3-4  | 3 | 1 | codelist     | C66731",
        "sendig-3-1  | 2 | 1 | ordinal      | 7",
        "cdash-1-2   | 3 | 2 | name         | BRTHDAT",
        "cdashig-2-2 | 2 | 0 | domainSpecific | true",
    })
    void loadsOneStandardsMetadata(String aMember, int aRows, int aRow, String aColumn, String aValue)
            throws IOException {
        IDataTable table = memberTable(aMember);
        assertEquals(aRows, table.getRowCount());
        assertEquals(aValue, String.valueOf(cell(table, aRow, aColumn)));
    }

    @Test
    void loadsOneCtPackagesCodelists() throws IOException {
        // Each row pairs a term's submission value with its codelist's columns and the package
        // name; the extensible flag comes back as a Boolean, not as text.
        IDataTable table = uriTable(API + "/mdr/ct/packages/sdtmct-2024-03-29", Map.of());
        assertEquals(3, table.getRowCount());
        assertEquals("F", cell(table, 0, "termSubmissionValue"));
        assertEquals("Sex", cell(table, 0, "codelistName"));
        assertEquals(Boolean.FALSE, cell(table, 0, "codelistExtensible"));
        assertEquals("SDTM CT 2024-03-29", cell(table, 2, "packageName"));
    }

    @Test
    void loadsAllMetadata() throws IOException {
        // Found by name among the library members rather than by URI; the ordinal cell is compared
        // as the Long 2L, so typed values are checked here, not their text.
        IDataTable table = memberTable("# METADATA");
        assertEquals(16, table.getRowCount());
        assertEquals(2L, cell(table, 1, "ordinal"));
        assertEquals("sendig", cell(table, 15, "standardName"));
    }

    @Test
    void loadsAllCodelists() throws IOException {
        // A fragment on the bare API base, not a path, selects this codelist table; its 5 rows
        // exceed the 3 that one package gives.
        IDataTable table = uriTable(API + "#codelists", Map.of());
        assertEquals(5, table.getRowCount());
        assertEquals(Boolean.TRUE, cell(table, 4, "codelistExtensible"));
    }

    @Test
    void loadsByUriWithTheKeyProperty() throws IOException {
        // The key now comes only through the API_KEY entry of the map; a cell with no value is
        // expected as MissingValue.MIS rather than null.
        setting(KEY_SETTING, null);
        IDataTable table = uriTable(API + "/mdr/sdtmig/3-4", Map.of(CdiscApiTableProvider.API_KEY, KEY));
        assertEquals("SEX", cell(table, 1, "name"));
        assertEquals(MissingValue.MIS, cell(table, 1, "varSetOrdinal"));

        // With the key back in the property, provideMetaData gives the columns of a CDASH model
        // with no property map at all; index 2 is the third column.
        setting(KEY_SETTING, KEY);
        assertEquals("productName", new CdiscApiTableProvider()
                .provideMetaData(URI.create(API + "/mdr/cdash/1-2"), CdiscApiProviderSupplier.FI_CDISC_TBL)
                .getColumns().get(2).getName());
    }

    @Test
    void failures() throws IOException {
        // A wrong key has to surface as an IOException, or one wrapped as the cause, whose message
        // names the 401, for both a standard and a CT package.
        setting(KEY_SETTING, "wrong-key");
        assertFails("authentication failed (HTTP 401)", () -> uriTable(API + "/mdr/sdtmig/3-4", Map.of()));
        assertFails("authentication failed (HTTP 401)",
                () -> uriTable(API + "/mdr/ct/packages/sdtmct-2024-03-29", Map.of()));

        setting(KEY_SETTING, KEY);
        // An unknown version is not an error: with the right key the table loads with no rows.
        assertEquals(0, uriTable(API + "/mdr/sdtmig/9-9", Map.of()).getRowCount());

        // This second server takes a free loopback port and answers every path with 500 and no
        // body (length -1). The URL property is pointed at it while the request URI still names
        // the usual API base, so the URL setting, not the URI's host, is expected to decide where
        // requests go.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        try {
            setting(URL_SETTING, "http://localhost:" + failing.getAddress().getPort() + "/api");
            assertFails("server error (HTTP 500)", () -> uriTable(API + "/mdr/adam/adamig-1-1", Map.of()));
        } finally {
            failing.stop(0);
        }
    }

    @Test
    void noKeyGivesNoLibraryAndNoTable() throws IOException {
        // Skipped, not failed, when CDISC_API_KEY is set, since clearing the property alone then
        // does not ensure that no key is found.
        assumeTrue(System.getenv("CDISC_API_KEY") == null);
        setting(KEY_SETTING, null);
        // With no key, both the library and the table are expected as null rather than as an
        // exception.
        assertNull(libraryProvider().provide(LIBRARY_URI, CdiscLibrarySupplier.FI_CDISC_LIB, Map.of()));
        assertNull(new CdiscApiProviderSupplier().getProvider(LIBRARY_URI, CdiscApiProviderSupplier.FI_CDISC_TBL)
                .provide(URI.create(API + "/mdr/sdtmig/3-4"), CdiscApiProviderSupplier.FI_CDISC_TBL, Map.of()));
    }

    @Test
    void suppliersRefuseWhatIsNotTheirs() {
        CdiscLibrarySupplier libs = new CdiscLibrarySupplier();
        assertFalse(libs.canProvideFor(LIBRARY_URI, CdiscApiProviderSupplier.FI_CDISC_TBL));
        // A URI on another host gives no provider even with the library file info, and each
        // supplier turns away the other supplier's file info.
        assertNull(libs.getProvider(URI.create("https://example.org/api"), CdiscLibrarySupplier.FI_CDISC_LIB));
        assertNull(new CdiscApiProviderSupplier().getProvider(LIBRARY_URI, CdiscLibrarySupplier.FI_CDISC_LIB));
    }

    private static void assertFails(String aText, Executable aLoad) {
        // Any exception type is caught, but it must be an IOException or carry one as its cause,
        // and its message must contain the expected text. The second argument of each assertTrue
        // prints the exception or message when the check fails.
        Exception ex = assertThrows(Exception.class, aLoad);
        assertTrue(ex instanceof IOException || ex.getCause() instanceof IOException, ex.toString());
        assertTrue(ex.getMessage().contains(aText), ex.getMessage());
    }

    private static void setting(String aName, @Nullable String aValue) {
        // System.setProperty rejects a null value with a NullPointerException, so null here means
        // clearing the property, which is also how an unset saved value is restored.
        if (aValue == null) {
            System.clearProperty(aName);
        } else {
            System.setProperty(aName, aValue);
        }
    }

    private static ILibraryProvider libraryProvider() {
        ILibraryProvider provider = new CdiscLibrarySupplier().getProvider(LIBRARY_URI,
                CdiscLibrarySupplier.FI_CDISC_LIB);
        // A null provider fails the test at this point rather than as a NullPointerException later
        // in the caller.
        assertNotNull(provider);
        return provider;
    }

    private static IDataTableLibrary library() throws IOException {
        IDataTableLibrary lib = libraryProvider().provide(LIBRARY_URI, CdiscLibrarySupplier.FI_CDISC_LIB, Map.of());
        assertNotNull(lib);
        return lib;
    }

    private static IDataTable memberTable(String aName) throws IOException {
        // Each call builds a new supplier and library and takes the first member with exactly this
        // name; a name that is not listed makes orElseThrow throw NoSuchElementException.
        ILibraryMember member = libraryProvider().provideLibraryMembers(library())
                .filter(m -> m.getName().equals(aName)).findFirst().orElseThrow();
        IDataTableProvider provider = new CdiscApiProviderSupplier().getProvider(member.getUri(),
                member.getFileInfo());
        // The member itself, not just its URI, is handed to provide, the way a host loads a
        // library member; uriTable covers loading by URI.
        IDataTable table = provider.provide(member, member.getFileInfo(), Map.of());
        assertNotNull(table);
        return table;
    }

    private static IDataTable uriTable(String aUri, Map<Property, String> aProperties) throws IOException {
        IDataTableProvider provider = new CdiscApiProviderSupplier().getProvider(URI.create(aUri),
                CdiscApiProviderSupplier.FI_CDISC_TBL);
        IDataTable table = provider.provide(URI.create(aUri), CdiscApiProviderSupplier.FI_CDISC_TBL, aProperties);
        assertNotNull(table);
        return table;
    }

    private static @Nullable Object cell(IDataTable aTable, int aRow, String aColumn) {
        // Columns are matched by exact name; a name not among them gives index -1, which is passed
        // on to getValue unchanged.
        List<String> names = aTable.getMetaData().getColumns().stream().map(c -> c.getName()).toList();
        return aTable.getValue(aRow, names.indexOf(aColumn));
    }
}
