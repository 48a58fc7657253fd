// Stands in for the maker's CDISC Library client: GETs the CDISC Library REST API and views its JSON as models.
package net.ralsania.cdisc.library.api.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Builder;

import net.ralsania.cdisc.library.api.model.Products;
import net.ralsania.cdisc.library.api.model.adam.AdamProduct;
import net.ralsania.cdisc.library.api.model.cdash.CdashProduct;
import net.ralsania.cdisc.library.api.model.ct.CtPackage;
import net.ralsania.cdisc.library.api.model.sdtm.SdtmProduct;
import net.ralsania.web.api.ApiException;
import net.ralsania.web.api.cache.ApiCache;
import net.ralsania.web.api.dev.MapResource;

import org.jspecify.annotations.Nullable;

@Builder
public record CdiscLibraryClient(String apiKey, ApiCache cache, String baseUrl) {

    private static final ApiCache CACHE = new ApiCache();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static @Nullable String getApiKey() {
        return setting("cdisc.library.api.key", "CDISC_API_KEY");
    }

    public static String getApiUrl() {
        String url = setting("cdisc.library.api.url", "CDISC_API_URL");
        return url != null ? url : "https://api.library.cdisc.org/api";
    }

    public static ApiCache getCache() {
        return CACHE;
    }

    private static @Nullable String setting(String aProperty, String aEnvironment) {
        String value = System.getProperty(aProperty);
        return value != null ? value : System.getenv(aEnvironment);
    }

    public Products getProducts() throws IOException {
        return get("/mdr/products", Products.class);
    }

    public AdamProduct getAdamProduct(String aId) throws IOException {
        return get("/mdr/adam/" + aId, AdamProduct.class);
    }

    public SdtmProduct getSdtmVersion(String aProduct, String aVersion) throws IOException {
        return get("/mdr/" + aProduct + "/" + aVersion, SdtmProduct.class);
    }

    public SdtmProduct getSendigVersion(String aId) throws IOException {
        return get("/mdr/sendig/" + aId, SdtmProduct.class);
    }

    public CdashProduct getCdashVersion(String aId) throws IOException {
        return get("/mdr/cdash/" + aId, CdashProduct.class);
    }

    public CdashProduct getCdashigVersion(String aId) throws IOException {
        return get("/mdr/cdashig/" + aId, CdashProduct.class);
    }

    public CtPackage getCtPackage(String aId) throws IOException {
        return get("/mdr/ct/packages/" + aId, CtPackage.class);
    }

    private <T> T get(String aPath, Class<T> aType) throws IOException {
        String url = baseUrl + aPath;
        String body = cache.get(url, apiKey).orElse(null);
        if (body == null) {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .header("api-key", apiKey)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            HttpResponse<String> response;
            try {
                response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while loading " + url);
            }
            if (response.statusCode() / 100 != 2) {
                throw new ApiException(response.statusCode(), url);
            }
            body = response.body();
            cache.put(url, apiKey, body);
        }
        return MapResource.of(MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {}), aType);
    }
}
