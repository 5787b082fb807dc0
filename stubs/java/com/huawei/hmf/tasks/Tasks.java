// A stand-in for Huawei Mobile Services' Tasks (com.huawei.hmf.tasks.Tasks): makes the
// completed tasks the other stand-ins hand out.
package com.huawei.hmf.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> fromResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> fromException(Exception e) {
        return new Task<>(null, e);
    }
}
