// Stand-in for the Huawei HMS task API (not served): the success listener of a Task.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
