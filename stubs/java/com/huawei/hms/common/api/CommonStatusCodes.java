// A stand-in for Huawei Mobile Services' CommonStatusCodes: the codes the stand-ins answer with.
package com.huawei.hms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    protected CommonStatusCodes() {
    }
}
