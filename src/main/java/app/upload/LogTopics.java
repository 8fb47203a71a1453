/*
 * Holds the topic names that tag uploaded log data, as public static strings. Every field but
 * failedSilent is non-final and can be reassigned at run time. topic1 to topic5 come from
 * Util.getTopic calls made once, when the class is initialized.
 */
package app.upload;

import com.torbedor.iReader.tools.Util;

public class LogTopics {
	public static String realtimeEvent = "android.ireader.realtime.event";
	public static String treaderException = "android.treader.exception";

	public static String treaderUserBehavior = "android.treader.user.behavior";
	public static String clickLog = "android.ireader.clicklog ";
	public static String userFeedback = "android.ireader.user.feedback";

	/**
	 * The only final field, and with a literal initializer it is a compile-time constant that
	 * other classes copy into their own code when compiled.
	 */
	public static final String failedSilent = "android.ireader.failed.slient";
	public static String topic = "topic";
	public static String networkingException = "android.ireader.networking.exception";
	public static String userBehavior = "android.ireader.user.behavior";
	public static String localTxtUpload = "android.ireader.localtxt.upload";
	public static String userStatic = "android.ireader.user.static";
	public static String userBehaviorV2 = "android.ireader.user.behaviorv2";
	public static String failedResend = "ireader.failed.resend";
	public static String exception = "android.ireader.exception";
	/**
	 * Evaluated during static initialization, in field order, so these values stay whatever
	 * Util.getTopic returned then unless reassigned.
	 */
	public static String topic1 = Util.getTopic(1, false);
	public static String topic2 = Util.getTopic(2, false);
	public static String topic3 = Util.getTopic(3, false);
	public static String topic4 = Util.getTopic(4, false);
	public static String userRashPush = "user.rash.push";
	public static String userSettingStatus = "android.user.setting.status";
	public static String userReadRt = "client.user.read.rt";
	public static String topic5 = Util.getTopic(5, false);
	public static String userAllApps = "ireader.user.allapps";
	public static String userClientData = "android.ireader.user.clientdata";
	public static String userExperience = "android.ireader.user.experience";
	public static String failed = "android.ireader.failed";
	public static String readingPartyPlay = "app.reading_party.play";

	public static String localRec = "book.local.rec";
	public static String liveAudienceFeed = "client.live.audience.feed";
	public static String liveAudienceWatch = "client.live.audience.watch";
	public static String serverClientRequest = "v6.srv.client.request";

}
