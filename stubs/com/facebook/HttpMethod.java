// Stand-in for the social sign-in SDK's request methods (com.facebook), which can't be had here.
package com.facebook;

public enum HttpMethod {
    GET
}
