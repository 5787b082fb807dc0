// Compile-only stand-in for Huawei OnSuccessListener; the build uses Google Play services.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
