// Stand-in for Spring Android 2.0's OkHttpClientHttpRequestFactory (org.springframework.http.client),
// which spring-android-rest-template 1.0.1 lacks: RestTemplate requests sent with OkHttp 2.x. The
// request body is buffered and sent with the request's headers; the response gives status, headers and
// body as OkHttp received them.
package org.springframework.http.client;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.http.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

public class OkHttpClientHttpRequestFactory implements ClientHttpRequestFactory {

    private final OkHttpClient client;

    /**
     * Requests go through the given client, whose timeouts the setters below change.
     */
    public OkHttpClientHttpRequestFactory(OkHttpClient client) {
        this.client = client;
    }

    /**
     * In milliseconds; 0 means no timeout.
     */
    public void setConnectTimeout(int connectTimeout) {
        client.setConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * In milliseconds; 0 means no timeout.
     */
    public void setReadTimeout(int readTimeout) {
        client.setReadTimeout(readTimeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public ClientHttpRequest createRequest(URI uri, org.springframework.http.HttpMethod httpMethod) throws IOException {
        return new OkHttpClientHttpRequest(client, uri, httpMethod);
    }

    private static final class OkHttpClientHttpRequest extends AbstractClientHttpRequest {

        private final OkHttpClient client;
        private final URI uri;
        private final org.springframework.http.HttpMethod method;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        OkHttpClientHttpRequest(OkHttpClient client, URI uri, org.springframework.http.HttpMethod method) {
            this.client = client;
            this.uri = uri;
            this.method = method;
        }

        @Override
        public org.springframework.http.HttpMethod getMethod() {
            return method;
        }

        @Override
        public URI getURI() {
            return uri;
        }

        @Override
        protected OutputStream getBodyInternal(HttpHeaders headers) {
            return body;
        }

        @Override
        protected ClientHttpResponse executeInternal(HttpHeaders headers) throws IOException {
            String methodName = method.name();
            byte[] bytes = body.toByteArray();
            String contentType = headers.getFirst("Content-Type");
            MediaType mediaType = contentType != null ? MediaType.parse(contentType) : null;
            RequestBody requestBody = null;
            if (HttpMethod.requiresRequestBody(methodName) || (bytes.length > 0 && HttpMethod.permitsRequestBody(methodName))) {
                requestBody = RequestBody.create(mediaType, bytes);
            }
            Request.Builder builder = new Request.Builder().url(uri.toURL()).method(methodName, requestBody);
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                // OkHttp works the length out from the body it sends.
                if ("Content-Length".equalsIgnoreCase(header.getKey())) {
                    continue;
                }
                for (String value : header.getValue()) {
                    builder.addHeader(header.getKey(), value);
                }
            }
            return new OkHttpClientHttpResponse(client.newCall(builder.build()).execute());
        }
    }

    private static final class OkHttpClientHttpResponse extends AbstractClientHttpResponse {

        private final Response response;
        private HttpHeaders headers;

        OkHttpClientHttpResponse(Response response) {
            this.response = response;
        }

        @Override
        public HttpStatus getStatusCode() throws IOException {
            return HttpStatus.valueOf(response.code());
        }

        @Override
        public int getRawStatusCode() {
            return response.code();
        }

        @Override
        public String getStatusText() {
            return response.message();
        }

        @Override
        public HttpHeaders getHeaders() {
            if (headers == null) {
                headers = new HttpHeaders();
                Headers received = response.headers();
                for (int i = 0; i < received.size(); i++) {
                    headers.add(received.name(i), received.value(i));
                }
            }
            return headers;
        }

        @Override
        protected InputStream getBodyInternal() throws IOException {
            return response.body().byteStream();
        }

        @Override
        protected void closeInternal() {
            try {
                response.body().close();
            } catch (IOException e) {
                // the connection is dropped either way
            }
        }
    }
}
