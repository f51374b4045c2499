/*
 * Listens to a Huawei IAP environment-readiness task and forwards either outcome, with the
 * captured call and result object, to static HuaweiIapPlugin resolvers.
 */
package cn.lorvaren.timeweather;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.huawei.hms.iap.entity.IsEnvReadyResult;

public final class IapEnvCallback implements com.huawei.hmf.tasks.OnSuccessListener, com.huawei.hmf.tasks.OnFailureListener {

	public final JSObject result;

	public final PluginCall call;

	public IapEnvCallback(PluginCall call, JSObject result) {
		this.result = result;
		this.call = call;
	}

	@Override
	public final void onFailure(Exception exception) {
		HuaweiIapPlugin.resolveAvailabilityError(this.result, this.call, exception);
	}

	@Override
	public final void onSuccess(Object data) {
		PluginCall call = this.call;
		JSObject result = this.result;
		// The task delivers an untyped value that is cast to IsEnvReadyResult, so this listener
		// belongs only on a readiness task.
		IsEnvReadyResult ready = (IsEnvReadyResult) data;

		HuaweiIapPlugin.resolveAvailable(result, call, ready);
	}
}
