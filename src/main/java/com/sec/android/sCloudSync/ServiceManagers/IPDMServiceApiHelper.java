/*
 * Lets a service supply its user agent and extra per-request headers.
 */
package com.sec.android.sCloudSync.ServiceManagers;

import org.apache.http.client.methods.HttpUriRequest;

public interface IPDMServiceApiHelper {
    
    public String getUserAgent();
    public void addHeaderForApi(HttpUriRequest request);
}
