// Stand-in for the Huawei HMS IAP SDK (not served): one product found by a product query.
package com.huawei.hms.iap.entity;

public class ProductInfo {
}
