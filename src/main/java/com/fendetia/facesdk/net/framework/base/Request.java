package com.fendetia.facesdk.net.framework.base;

/**
 * Request kinds of the SDK's HTTP framework.
 */
public class Request {
    /**
     * Every request in the net classes here uses POST.
     */
    public enum HttpMethod {
        GET, POST
    }
}
