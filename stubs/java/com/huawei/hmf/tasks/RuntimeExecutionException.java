// A stand-in for Huawei Mobile Services' RuntimeExecutionException: what Task.getResult throws for
// a failed task.
package com.huawei.hmf.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
