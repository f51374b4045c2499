// Stand-in for the Huawei HMS IAP SDK (not served): the answer of isEnvReady when the IAP environment is ready.
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
}
