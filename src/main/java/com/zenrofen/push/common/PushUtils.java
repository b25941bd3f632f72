/*
 * Client-side service calls for a push SDK. Each public method gathers device and app values from
 * DeviceInfo, NetworkInfo, SharedPrefs and ConfigCache, then either sends an HttpTask directly or
 * hands a task object to TaskRunner. URLs are built by appending a device-id path to the server
 * address from DeviceInfo. Repeated uploads are held back by comparing against values cached in
 * SharedPrefs and by the one-hour timestamps of isIntervalElapsed. That method also resets its
 * stored time whenever it returns true. The static lastTags and appList fields keep the most
 * recent tag string and app list between calls.
 */
package com.zenrofen.push.common;

import android.content.Context;
import android.text.TextUtils;

import com.zenrofen.push.net.HttpTask;
import com.zenrofen.push.net.NameValuePair;
import com.zenrofen.push.util.ConfigCache;
import com.zenrofen.push.util.DeviceInfo;
import com.zenrofen.push.util.EmptyUtils;
import com.zenrofen.push.util.NetworkInfo;
import com.zenrofen.push.util.PushLogger;
import com.zenrofen.push.util.SharedPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 所有服务方法 - 与服务器进行交互
 */
public class PushUtils {

	static final String TAG = PushUtils.class.getSimpleName();

	/**
	 * 请求配置信息
	 */
	public static QueryResult queryConfig(final Context context) {

		// The returned QueryResult is the same object handed to QueryCallback; nothing else in
		// this method fills it.
		QueryResult result = new QueryResult();
		String app = DeviceInfo.getAppKey(context);
		NameValuePair pair = new NameValuePair("app", app);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(pair);
		String deviceId = DeviceInfo.getDeviceId(context);
		String url = buildUrl(context,
				String.format("/api/q/a/%s", deviceId));

		HttpTask httptask = new HttpTask(url, pairs, new QueryCallback(result));

		httptask.execute();
		PushLogger.log(TAG, result.toString());

		return result;
	}

	/**
	 * 设置推送别名并上传到服务器
	 */
	public static void setAlias(Context context, String alias) {

		// A null or empty alias is normalised to "" and still goes through the upload check below.
		if (EmptyUtils.isEmpty(alias)) {
			alias = "";
			PushLogger.log(TAG, "alias is null , please fix it !");
		}
		// Uploads when an hour has passed since the last alias check or when the alias differs
		// from the cached one; the timestamp test runs first, so it records the time whenever it
		// returns true.
		if ((isIntervalElapsed("alias_lasttime"))
				|| (!alias.equals(SharedPrefs.get(
						"mpush_shared_alias", "")))) {
			SetAliasTask setAliasTask = new SetAliasTask(alias, context);
			TaskRunner.run(setAliasTask);
		}

	}

	/**
	 * 设置自定义布局并上传服务器
	 */
	public static void setCustomViews(Context context, Map customViews) {

		if (EmptyUtils.isEmpty(customViews)) {
			PushLogger.warn(TAG, "custonViews is null");
		} else {
			TaskRunner.run(new SetCustomViewsTask(customViews, context));
		}
	}

	/**
	 * 上传统计信息至服务器
	 * 
	 * @param force
	 *            true时不检查上次上传时间
	 */
	public static void reportStatis(Context context, boolean force) {
		// Unless forced, uploads only when DeviceInfo reports the statis-set-lastTime interval as
		// elapsed.
		if ((force) || (DeviceInfo.isTimeElapsed("statis-set-lastTime", context)))
		{
			TaskRunner.run(new ReportStatisTask(context));
		}
	}

	/**
	 * 设置标签并上传服务器
	 * 
	 * @param set
	 *            boolean true表示设置标签 false为取消标签
	 */
	public static void setTags(Context context, boolean set, String... tags) {
		// Unlike addTags, this does not check tags for null or empty before queuing the task.
		TaskRunner.run(new SetTagsTask(context, set, tags));
	}

	/**
	 * 增加标签
	 */
	public static void addTags(Context context, String... tags) {
		// An absent or empty tag list is rejected with a RuntimeException before any task is
		// queued.
		if (tags == null || tags.length == 0) {
			throw new RuntimeException("[mpush] tag is null");
		}
		TaskRunner.run(new AddTagsTask(tags, context));
	}
	/**
	 * 判断间隔时间(一小时)是否已经过去, 过去则记录当前时间
	 * 
	 * @param key
	 *            保存上次时间的键
	 */
	public static boolean isIntervalElapsed(String key) {
		long now = System.currentTimeMillis();
		// A missing key defaults to now, so the difference is 0, the first call counts as elapsed
		// and the time gets stored.
		long lastTimestamp = (Long) SharedPrefs.get(key, now);
		// Example: stored 1,000,000 ms and now 2,800,000 ms gives 1,800,000, under the 3,600,000
		// ms hour, so false; a negative difference after the clock moves back also returns false.
		if (((now - lastTimestamp < 1000 * 60 * 60) && (now - lastTimestamp != 0))) {
			return false;
		}
		SharedPrefs.put(key, now);
		return true;
	}

	/**
	 * 上传已读消息
	 */
	public static void reportMessageRead(Context context) {
		TaskRunner.run(new ReadOpenIdTask(context));
	}

	/**
	 * 设置忽略消息
	 */
	public static void setIgnore(Context context, boolean ignore) {
		PushLogger.log(TAG, "ignore " + ignore);
		TaskRunner.run(new SetIgnoreTask(ignore, context));

	}
	/**
	 * 获取主链接地址
	 */
	static String buildUrl(Context context, String path) {
		return DeviceInfo.getServerUrl(context) + path;
	}

	/**
	 * 是否只上传统计消息. 如果不是仅上传统计消息, 执行上传统计消息. 如果是则不执行上传统计消息.
	 */
	public static void uploadStatisOnly(Context context) {
		// Runs UploadStatisTask only when the cached mpush_statis_only value is empty; any value
		// stops it.
		String isStatisOnly = ConfigCache.getString("mpush_statis_only");
		if (EmptyUtils.isEmpty(isStatisOnly))
			TaskRunner.run(new UploadStatisTask(context));
	}

	static String lastTags = "";

	/**
	 * 设置标签到服务器
	 */
	static void uploadTags(final Context context, final boolean set,
			final String... tags) {
		if (tags == null || tags.length == 0)
			throw new RuntimeException("[mpush] tag is null");
		// Only setting is deduplicated. Within the hour, each tag is joined after its length, so
		// {"a","b"} gives "1:a1:b" and {"ab"} "2:ab". A match with the cached mpush_shared_tags
		// string skips the upload. Removal always goes to the server.
		if (set) {
			// When the hour has passed, this call stores the new time and the upload proceeds
			// without comparing tags.
			if (!isIntervalElapsed("tags_lasttime")) {
				String cacheTags = (String) SharedPrefs.get(
						"mpush_shared_tags", "");
				StringBuffer sb = new StringBuffer();
				for (String tag : tags) {
					sb.append(tag.length()).append(':').append(tag);
				}
				lastTags = sb.toString();
				if (cacheTags.equals(lastTags)) {
					return;
				}
			}
		}

		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (String tag : tags) {
			pairs.add(new NameValuePair("tag", tag));
		}
		// Each tag becomes its own "tag" pair; off is "0" when setting and "1" when removing.
		pairs.add(new NameValuePair("off", set ? "0" : "1"));
		String app = DeviceInfo.getAppKey(context);
		pairs.add(new NameValuePair("app", app));
		String devId = DeviceInfo.getDeviceId(context);
		final String url = buildUrl(context,
				String.format("/api/dv/%s/tag", devId));
		new HttpTask(url, pairs, new TagsCallback(tags, set)).execute();
	}

	static String appList = "";

	/**
	 * 上传AppList
	 */
	public static void uploadAppList(final Context context) {
		PushLogger.log(TAG, "try to upload appList");
		appList = DeviceInfo.getAppList(context);
		// Skips when the list is empty or matches the cached mpush_shared_applist, whose default
		// "0" makes the first non-empty list count as changed.
		if ((TextUtils.isEmpty(appList))
				|| (appList.equals(SharedPrefs.get("mpush_shared_applist", "0"))))
			return;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("apps", appList));
		String devId = DeviceInfo.getDeviceId(context);
		String url = buildUrl(context,
				String.format("/api/collect/app/%s", devId));
		new HttpTask(url, params, new UploadAppListCallback()).execute();
	}

	/**
	 * 网络可用时上传已读消息、统计信息并执行启动任务
	 */
	public static void startUp(final Context context) {
		// Sends nothing without a connection; otherwise read messages and unforced statistics are
		// queued before StartUpTask.
		if (!NetworkInfo.isConnected(context)) {
			return;
		}
		reportMessageRead(context);
		reportStatis(context, false);
		TaskRunner.run(new StartUpTask(context));
	}

	/**
	 * 上传设备基本信息
	 */
	static void uploadBasicInfo(final Context context) {
		PushLogger.log(TAG, "try upload basic info");
		int appVersion = DeviceInfo.getVersionCode(context);
		String operator = NetworkInfo.getOperator(context);
		// An unknown operator is sent as "0" so the fingerprint and the parameter are never empty.
		if (EmptyUtils.isEmpty(operator)) {
			operator = "0";
		}
		String app = DeviceInfo.getAppKey(context);
		String VCode = appVersion + "";
		String SDKVer = "1.7.4";
		String LineError = SharedPrefs.get("mpush_shared_line_error", 0) + "";
		String network = NetworkInfo.getNetworkType(context);
		String Statis_String = (String) SharedPrefs.get("Statis_string", "");
		StringBuffer sbInfo = new StringBuffer();

		// Joins operator, app key, version code, SDK version, reconnect count and network with
		// "|". With no operator, version 12 and no line errors, the result is
		// "0|<app>|12|1.7.4|0|" followed by the network type.
		sbInfo.append(operator + "|");
		sbInfo.append(app + "|");
		sbInfo.append(VCode + "|");
		sbInfo.append(SDKVer + "|");
		sbInfo.append(LineError + "|");
		sbInfo.append(network);
		// Sends only when the fingerprint differs from the stored Statis_string, which is
		// overwritten before the request goes out.
		if (!sbInfo.toString().equals(Statis_String)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair("operator", operator));
			params.add(new NameValuePair("app", app));
			params.add(new NameValuePair("appver", VCode));
			params.add(new NameValuePair("sdkver", SDKVer));
			params.add(new NameValuePair("reconnect", LineError));
			params.add(new NameValuePair("net", network));
			SharedPrefs.put("Statis_string", sbInfo.toString());
			String deviceId = DeviceInfo.getDeviceId(context);
			String url = buildUrl(
					context,
					String.format("/api/statis/%s", deviceId));
			new HttpTask(url, params, new UploadBasicInfoCallback()).execute();
		}
	}

	/**
	 * 重新发送错误标签
	 */
	static void retryFailedTags(final Context context) {
		String key = "mpush_db_tag_error";
		List<String> cacheTags = ConfigCache.getList(key);
		// Cached keys carry the mpush_db_tag_ prefix, so "mpush_db_tag_vip" is resent as "vip";
		// uploadTags with set true still applies its hourly duplicate check.
		if (!EmptyUtils.isEmpty(cacheTags)) {
			String[] tags = new String[cacheTags.size()];
			for (int i = 0; i < cacheTags.size(); i++) {
				tags[i] = cacheTags.get(i).replace("mpush_db_tag_", "");
			}

			uploadTags(context, true, tags);
		}
	}

}
