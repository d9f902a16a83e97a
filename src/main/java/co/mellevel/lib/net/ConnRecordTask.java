/*
 * Measures how long a connection took and later posts one JSON record to the connection-record API
 * with the server host, the chosen endpoint's protocol and port, that duration, and user, device
 * and app details. The constructor computes the elapsed time at once, so the duration ends when
 * the task is built, not when run executes. run reads only the captured fields and the shared
 * activation state in GlobalConfig. Every failure is swallowed, so the caller gets no signal
 * whether the record was sent.
 */
package co.mellevel.lib.net;

import android.content.Context;

import co.mellevel.lib.model.Server;
import co.mellevel.lib.model.ServerEndpoint;
import co.mellevel.lib.util.ApiEndpoints;
import co.mellevel.lib.util.AppUtils;
import co.mellevel.lib.util.GlobalConfig;

import java.util.Locale;

import org.json.JSONObject;

public class ConnRecordTask implements Runnable {
	private Context context;
	private long connTime;
	private Server server;
	private int endpointIndex;

	/**
	 * startTime is a System.currentTimeMillis value; for example, a start 1500 ms before
	 * construction gives connTime 1500. With limitDuration false, any difference, including a
	 * negative one, is kept and the fields are always set.
	 */
	public ConnRecordTask(Context context, long startTime, Server server, int endpointIndex, boolean limitDuration) {
		this.context = context;
		if (limitDuration) {
			connTime = System.currentTimeMillis() - startTime;
			// durations outside 0..60s leave the server unset, so nothing is reported
			if (connTime < 0 || connTime > 60000) {
				return;
			}
		} else {
			connTime = System.currentTimeMillis() - startTime;
		}
		this.server = server;
		this.endpointIndex = endpointIndex;
	}

	@Override
	public void run() {
		sendRecord();
	}

	/**
	 * Returns false without sending when there is no activation, the constructor left server
	 * unset, or endpointIndex falls outside the endpoint list. Returns true only when postJson
	 * completes without throwing. run ignores this result.
	 */
	private boolean sendRecord() {
		if (GlobalConfig.activation == null) return false;
		if (server == null) return false;
		if (endpointIndex < 0 || endpointIndex >= server.getEndpoints().size()) return false;
		
		boolean ret = false;
		try {
			ServerEndpoint endpoint = server.getEndpoints().get(endpointIndex);
			JSONObject data = new JSONObject();
			data.put("uid", GlobalConfig.activation.uid);
			data.put("token", GlobalConfig.activation.token);
			data.put("user_id", GlobalConfig.activation.userId);
			data.put("user_country", AppUtils.getUserCountry(context));
			data.put("host", server.host);
			data.put("protocal", endpoint.protocol);
			data.put("port", endpoint.port);
			data.put("conn_time", connTime);
			data.put("isWifi", AppUtils.isWifi(context));
			data.put("version_name", AppUtils.getVersionName(context));
			data.put("channel_name",AppUtils.getMetaData(context,"UMENG_CHANNEL","DEFAULT"));
			data.put("system_language",Locale.getDefault().toString());
			// The response body is discarded; a non-200 status or a network error reaches the
			// catch below as an exception, leaving ret false.
			HttpClient.getInstance().postJson(ApiEndpoints.getUrl(ApiEndpoints.Endpoint.CONN_RECORD), data);
			ret = true;
		} catch (Throwable e) {
		}
		
		return ret;
	}
}
