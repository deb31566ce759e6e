/*
 * Stand-in for the Spring request factory of this name, which Spring 4 dropped: client HTTP requests
 * sent through commons-httpclient 3.
 */
package org.springframework.http.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.OptionsMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.TraceMethod;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * createRequest maps the Spring method to a commons-httpclient method; the request buffers headers
 * and body until execute, and the response reads straight from that method.
 */
public class CommonsClientHttpRequestFactory implements ClientHttpRequestFactory {

    private HttpClient httpClient;

    public CommonsClientHttpRequestFactory() {
        this(new HttpClient(new MultiThreadedHttpConnectionManager()));
    }

    public CommonsClientHttpRequestFactory(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException {
        String target = uri.toString();
        HttpMethodBase method;
        switch (httpMethod) {
            case GET: method = new GetMethod(target); break;
            case POST: method = new PostMethod(target); break;
            case PUT: method = new PutMethod(target); break;
            case DELETE: method = new DeleteMethod(target); break;
            case HEAD: method = new HeadMethod(target); break;
            case OPTIONS: method = new OptionsMethod(target); break;
            case TRACE: method = new TraceMethod(target); break;
            default: throw new IllegalArgumentException("Invalid HTTP method: " + httpMethod);
        }
        return new CommonsRequest(httpClient, method, uri, httpMethod);
    }

    private static class CommonsRequest implements ClientHttpRequest {
        private final HttpClient client;
        private final HttpMethodBase method;
        private final URI uri;
        private final HttpMethod httpMethod;
        private final HttpHeaders headers = new HttpHeaders();
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        CommonsRequest(HttpClient client, HttpMethodBase method, URI uri, HttpMethod httpMethod) {
            this.client = client;
            this.method = method;
            this.uri = uri;
            this.httpMethod = httpMethod;
        }

        @Override
        public HttpMethod getMethod() {
            return httpMethod;
        }

        @Override
        public String getMethodValue() {
            return httpMethod.name();
        }

        @Override
        public URI getURI() {
            return uri;
        }

        @Override
        public HttpHeaders getHeaders() {
            return headers;
        }

        @Override
        public OutputStream getBody() {
            return body;
        }

        /**
         * execute may run more than once and leaves headers and body writable; Spring's request
         * throws IllegalStateException on a second execute or on getBody after it.
         */
        @Override
        public ClientHttpResponse execute() throws IOException {
            headers.forEach((name, values) -> values.forEach(value -> method.addRequestHeader(name, value)));
            if (method instanceof EntityEnclosingMethod) {
                ((EntityEnclosingMethod) method).setRequestEntity(new ByteArrayRequestEntity(body.toByteArray()));
            }
            client.executeMethod(method);
            return new CommonsResponse(method);
        }
    }

    private static class CommonsResponse implements ClientHttpResponse {
        private final HttpMethodBase method;

        CommonsResponse(HttpMethodBase method) {
            this.method = method;
        }

        @Override
        public HttpStatus getStatusCode() {
            return HttpStatus.valueOf(method.getStatusCode());
        }

        @Override
        public int getRawStatusCode() {
            return method.getStatusCode();
        }

        @Override
        public String getStatusText() {
            return method.getStatusText();
        }

        @Override
        public HttpHeaders getHeaders() {
            HttpHeaders headers = new HttpHeaders();
            for (Header header : method.getResponseHeaders()) {
                headers.add(header.getName(), header.getValue());
            }
            return headers;
        }

        @Override
        public InputStream getBody() throws IOException {
            InputStream in = method.getResponseBodyAsStream();
            // A missing body gives an empty stream here, where Spring's commons response returns
            // the null.
            return in != null ? in : new java.io.ByteArrayInputStream(new byte[0]);
        }

        @Override
        public void close() {
            method.releaseConnection();
        }
    }
}
