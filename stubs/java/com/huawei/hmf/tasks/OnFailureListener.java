// Compile-only stand-in for Huawei OnFailureListener; the build uses Google Play services.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
