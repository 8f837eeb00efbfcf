package com.ralvevio.util;

import com.ralvevio.action.UserToken;
import com.ralvevio.action.eBayUserManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * The eBay side's screen texts, common request elements and HTTP headers, and the download
 * window. Each download asks for what changed from the last read time kept in the store (the
 * first one from the download history days back) up to the time the download started.
 */
public class eBayUtils {

	private static final String LAST_READ = "eBay.lastRead";
	private static final String HISTORY_DAYS = "eBay.downloadHistoryDays";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static String latestRead = null;

	public static ResourceBundle getScreenLabels() {
		return CommonUtils.getScreenLabels("com.ralvevio.resources.eBayLabels");
	}

	/**
	 * The stored eBay token, as eBayAuthToken; "" before one is fetched.
	 */
	public static Properties getCommonElements() {
		Properties elements = new Properties();
		UserToken token = eBayUserManager.getInstance().getUserToken();
		elements.setProperty("eBayAuthToken", (token == null || token.getToken() == null) ? "" : token.getToken());
		return elements;
	}

	public static Properties getHttpHeaderProperties() {
		Properties headers = new Properties();
		headers.setProperty("X-EBAY-API-SITEID", Config.getInstance().getProperty("SiteID", "0"));
		headers.setProperty("X-EBAY-API-COMPATIBILITY-LEVEL", "967");
		headers.setProperty("Content-Type", "text/xml");
		return headers;
	}

	/**
	 * Marks the start of a download: its time becomes the upper end of the window, and is
	 * returned so that saveExecutionTime can keep it once the download succeeded.
	 */
	public static String setExecutionTime() {
		latestRead = format(new Date());
		return latestRead;
	}

	/**
	 * The next download starts where this one ended; the history days served only the first.
	 */
	public static void saveExecutionTime(String nextRead) {
		CommonUtils.storeSystemParam(LAST_READ, nextRead);
		setDownloadHistoryDays(0);
	}

	public static String getLatestRead() {
		return (latestRead == null) ? setExecutionTime() : latestRead;
	}

	public static String getLastRead() {
		String lastRead = CommonUtils.fetchSystemParam(LAST_READ);
		if (lastRead == null) {
			Date end = new Date();
			try {
				end = getFormat().parse(getLatestRead());
			} catch (ParseException e) {
			}
			lastRead = format(new Date(end.getTime() - getDownloadHistoryDays() * DAY));
		}
		return lastRead;
	}

	public static int getDownloadHistoryDays() {
		try {
			return Integer.parseInt(CommonUtils.fetchSystemParam(HISTORY_DAYS));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static void setDownloadHistoryDays(int days) {
		CommonUtils.storeSystemParam(HISTORY_DAYS, String.valueOf(days));
	}

	/**
	 * eBay's warning that the token expires soon is shown in the status bar.
	 */
	public static void setExpirationWarning(String warning) {
		if (warning != null && warning.length() > 0) {
			AppUtils.getStatusBar().setMsg1(warning);
		}
	}

	private static String format(Date date) {
		return getFormat().format(date);
	}

	private static SimpleDateFormat getFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
