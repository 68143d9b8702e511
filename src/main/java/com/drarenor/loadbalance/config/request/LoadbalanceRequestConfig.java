package com.drarenor.loadbalance.config.request;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;

/**
 * The timeouts and size limit of routed requests; a timeout of -1 is not configured.
 */
@Getter
@AllArgsConstructor
public class LoadbalanceRequestConfig {

    private final int connectionRequestTimeout;

    private final int connectTimeout;

    private final int socketTimeout;

    private final long requestSize;

    private final boolean enableRequestSizeLimit;

    private final boolean enableRequestTimeLimit;

    /**
     * Refuses a body over the size limit when that limit is on, and gives the request the
     * configured timeouts where it has none of its own; with the time limit on, its own longer
     * (or infinite) timeouts are held to the configured ones.
     */
    public void apply(HttpRequest request, HttpContext context) throws HttpException {
        if (enableRequestSizeLimit && request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            if (entity != null && entity.getContentLength() > requestSize) {
                throw new HttpException("request body of " + entity.getContentLength()
                        + " bytes is over the limit of " + requestSize + " bytes");
            }
        }
        HttpClientContext clientContext = HttpClientContext.adapt(context);
        RequestConfig own = clientContext.getRequestConfig();
        clientContext.setRequestConfig(RequestConfig.copy(own)
                .setConnectionRequestTimeout(timeout(own.getConnectionRequestTimeout(), connectionRequestTimeout))
                .setConnectTimeout(timeout(own.getConnectTimeout(), connectTimeout))
                .setSocketTimeout(timeout(own.getSocketTimeout(), socketTimeout))
                .build());
    }

    private int timeout(int own, int configured) {
        if (configured < 0) {
            return own;
        }
        if (own < 0 || enableRequestTimeLimit && (own == 0 || own > configured)) {
            return configured;
        }
        return own;
    }
}
