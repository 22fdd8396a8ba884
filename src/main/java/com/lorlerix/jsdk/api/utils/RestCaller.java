/*
 * Sends an API request to the remote service as an HTTP POST and returns the typed response.
 * performRequest joins the base URI with the request's API version and turns the request's header
 * map into HTTP headers. It then wraps the request object as the POST body and passes it through a
 * RestTemplate. That template is built on the first call, with an optional authenticating proxy,
 * and is reused for later calls. URI, header, transport and setup failures are all logged and
 * rethrown as WsApiException.
 */
package com.lorlerix.jsdk.api.utils;

import com.lorlerix.jsdk.api.model.request.common.ApiRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Utility class that provide a User-Friendly api for calling rest api
 * Manage te connection to the rest client and handle the request -> response cycle
 */
public class RestCaller {

    private static final Logger logger = LoggerFactory.getLogger(RestCaller.class);
    public static final String CONTENT_TYPE = "Content-Type";
    private final String wsApiUri;
    /**
     * When null, the client connects directly with no proxy.
     */
    private final WsProxy proxy;
    /**
     * Stays null until the first performRequest call. After that it is reused, so the proxy
     * settings read at that moment apply to every later call.
     */
    private RestTemplate restTemplate;

    /**
     * Default ctor
     *
     * @param wsApiUri
     * @param proxy
     */
    public RestCaller(String wsApiUri, WsProxy proxy) {
        this.wsApiUri = wsApiUri;
        this.proxy = proxy;
    }

    /**
     * Main method for rest request execution and handle of the rest response
     */
    public ResponseEntity<?> performRequest(ApiRequest apiRequest, Class<?> responseClass) throws WsApiException {

        ResponseEntity<?> responseEntity = null;
        logger.debug("performRequest - Start - Request Type: {}", apiRequest.getRequestType());
        try {

            //Init uri
            URI uri = new URI(wsApiUri+apiRequest.getApiVersion());

            logger.debug("performRequest - Initializing request");
            // A request with headers gets exactly those headers. An empty or null map gets only a
            // JSON Content-Type.
            HttpHeaders httpHeaders = populateHeaders(apiRequest.getHeaders());

            // The method is always POST, and the ApiRequest object itself is the body, which
            // RestTemplate's message converters serialize.
            RequestEntity<? extends ApiRequest> request =
                    new RequestEntity<>(apiRequest, httpHeaders, HttpMethod.POST, uri);

            //Create the session for calling the URi once and initialize its settings (ssl, auth, etc.)
            if (restTemplate == null) {
                restTemplate = createRestTemplate(proxy);
            }

            logger.debug("performRequest - Sending request");
            // With Spring's default error handler, a non-2xx status raises a RestClientException,
            // which is caught below.
            responseEntity = restTemplate.exchange(request, responseClass);
            //Response Log
            HttpStatus responseStatus = responseEntity.getStatusCode();
            String reasonPhrase = responseStatus.getReasonPhrase();
            logger.debug("performRequest - End - response StatusCode: {} ({})", responseStatus, reasonPhrase);

        } catch (URISyntaxException e) {
            logger.warn("performRequest - End - Error: {}", e.getMessage());
            throw new WsApiException("Failed to parse Url", e);
        } catch (RestClientException e) {
            logger.warn("performRequest - End - Error: {}", e.getMessage());
            throw new WsApiException("Failed to call rest template exchange method", e);
        } catch (InvalidMediaTypeException e) {
            logger.warn("performRequest - End - Error: {}", e.getMessage());
            // Raised when a supplied Content-Type value cannot be parsed as a media type.
            throw new WsApiException("Failed to parse Http headers, request headers should be a viable MediaType",e);
        } catch (Exception e) {
            logger.warn("performRequest - End - Error: {}", e.getMessage());
            // This catch-all also wraps the checked exception that createRestTemplate declares. It
            // must stay after the specific catches, or it would catch those cases first.
            throw new WsApiException(e);
        }

        return responseEntity;
    }

    /**
     * Prepare headers for the request call
     * populate the headers map with the received headers
     */
    private HttpHeaders populateHeaders(Map<String, String> headers) {

        HttpHeaders httpHeaders = new HttpHeaders();

        if (CollectionUtils.isEmpty(headers)) {
            // When custom headers are given, no Content-Type is added by default, so callers must
            // include one themselves.
            httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        } else {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Each map key is unique, so each header name gets one value here.
                httpHeaders.add(header.getKey(), header.getValue());
            }
        }

        return httpHeaders;
    }

    /**
     * Create the rest template.
     * implement proxy for calling the ws-api
     */
    private RestTemplate createRestTemplate(WsProxy proxy) throws Exception {

        // Uses HttpClient's standard SSL settings: the default JVM trust material and the default
        // hostname verification.
        SSLConnectionSocketFactory csf = SSLConnectionSocketFactory.getSocketFactory();
        HttpClientBuilder clientBuilder = HttpClients.custom();

        logger.debug("createRestTemplate - Preparing to call http client");
        CloseableHttpClient httpClient;
        if (proxy != null) {
            logger.debug("createRestTemplate - Setting proxy for the request");
            httpClient = getHttpClientWithProxy(proxy, csf, clientBuilder);
        } else {
            httpClient = clientBuilder.setSSLSocketFactory(csf).build();
        }
        HttpComponentsClientHttpRequestFactory
                requestFactory = new HttpComponentsClientHttpRequestFactory();
        // The Apache client becomes the transport for every call made through the returned
        // RestTemplate.
        requestFactory.setHttpClient(httpClient);
        return new RestTemplate(requestFactory);
    }

    /**
     * Get the CloseableHttpClient with proxy the http calls
     */
    private CloseableHttpClient getHttpClientWithProxy(WsProxy proxy, SSLConnectionSocketFactory csf, HttpClientBuilder clientBuilder) {

        CredentialsProvider credProvider = new BasicCredentialsProvider();
        // The credentials are scoped to the proxy's host and port, so they are offered only to the
        // proxy.
        credProvider.setCredentials(
                new AuthScope(proxy.getProxyHost(), proxy.getProxyPort()),
                new UsernamePasswordCredentials(proxy.getProxyUser(), proxy.getProxyPass()));
        clientBuilder.setDefaultCredentialsProvider(credProvider);

        HttpHost proxyHost = new HttpHost(proxy.getProxyHost(), proxy.getProxyPort());
        // The SSL factory and the proxy are set on the same builder, so HTTPS calls are routed
        // through the proxy.
        return clientBuilder.setSSLSocketFactory(csf).setProxy(proxyHost).build();
    }

}
