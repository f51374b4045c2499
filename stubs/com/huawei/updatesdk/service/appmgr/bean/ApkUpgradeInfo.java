// Stand-in for the Huawei app update SDK (not served: app-store SDK): the description of a newer
// version, carried in the update-info intent.
package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

public class ApkUpgradeInfo implements Serializable {
}
