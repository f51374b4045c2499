// Stand-in for the Huawei HMS task API (not served): the failure listener of a Task.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
