/*
 * Reports read messages: a Runnable queued by reportMessageRead that splits the "&"-joined ids
 * cached under mpush_open_id, posts each as a msgid parameter and passes itself to
 * ReadMessageCallback.
 */
package com.zenrofen.push.common;

import android.content.Context;

import com.zenrofen.push.net.HttpTask;
import com.zenrofen.push.net.NameValuePair;
import com.zenrofen.push.util.ConfigCache;
import com.zenrofen.push.util.DeviceInfo;
import com.zenrofen.push.util.EmptyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传已阅读的msgID
 */
final class ReadOpenIdTask implements Runnable {
	final Context context;

	ReadOpenIdTask(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		String msgids = ConfigCache.getString("mpush_open_id");
		// An empty cache means there is nothing to report, so no request is made.
		if (EmptyUtils.isEmpty(msgids)) {
			return;
		}
		// For example, "12&34" becomes two msgid pairs, 12 and 34.
		String[] arr = msgids.split("&");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (String msgid : arr) {
			params.add(new NameValuePair("msgid", msgid));
		}
		String deviceId = DeviceInfo.getDeviceId(this.context);
		String path = String.format("/api/s/read/%s", deviceId);
		String url = PushUtils.buildUrl(this.context, path);
		new HttpTask(url, params, new ReadMessageCallback(this)).execute();
	}
}
