package com.drarenor.loadbalance.client.httpclient;

import org.apache.http.impl.execchain.ClientExecChain;

/**
 * Wraps the main exec of an HttpClient (HttpClientBuilder#decorateMainExec).
 */
public interface DWMainExecWrapperFactory {

    ClientExecChain wrap(ClientExecChain mainExec);
}
