/*
 * Parses an ad slot entry from JSON into a position id with its decision, schedule and action,
 * then decides whether it should show right now. isActiveNow needs a non-null decision, a passing
 * schedule rule check, and at least one date range that holds the current device time. compareTo
 * orders items by their decision priority.
 */
package zalverel.ad3;

import app.device.DeviceUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AdItem2 implements Comparable<AdItem2> {

	public static final String POS_ID_KEY = "pos_id";
	public static final String ACTION_KEY = "action";
	public static final String SCHEDULE_KEY = "schedul";
	public static final String DECISION_KEY = "decision";

	public int posId;
	public AdDecision decision;
	public AdSchedule2 schedule;
	public AdAction action;

	/**
	 * pos_id, action, schedul and decision are read with getInt and getJSONObject, so a missing
	 * key throws, is caught and yields null; a null schedule or decision also discards the item.
	 */
	public static AdItem2 fromJson(JSONObject obj) {
		if (obj == null)
			return null;

		try {

			int posId = obj.getInt(POS_ID_KEY);

			JSONObject jsonAction = obj.getJSONObject(ACTION_KEY);
			JSONObject jsonSchedule = obj.getJSONObject(SCHEDULE_KEY);
			JSONObject jsonDecision = obj.getJSONObject(DECISION_KEY);

			AdSchedule2 schedule = AdSchedule2.fromJson(jsonSchedule);
			AdDecision decision = AdDecision.fromJson(jsonDecision);
			AdAction action = AdAction.fromJson(jsonAction);

			if (schedule != null && decision != null) {
				AdItem2 adItem = new AdItem2();
				adItem.posId = posId;
				adItem.decision = decision;
				adItem.schedule = schedule;
				adItem.action = action;

				return adItem;
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}

		return null;
	}

	public AdAction getAction() {
		return action;
	}

	public boolean isDecisionEligible() {
		return decision.isEligible();
	}

	public boolean isActiveNow() {
		if (decision != null && isWithinSchedule()) {
			for (DateRange di : schedule.getDateRanges()) {
				if (di != null && di.isActive()) {
					return true;
				}
			}
		}

		return false;
	}

	public AdSchedule2 getSchedule() {
		return schedule;
	}

	@Override
	public int compareTo(AdItem2 another) {
		if (equals(another)) {
			return 0;
		} else {
			// Orders by ascending priority: for priorities 3 and 5 this returns -2, so the
			// priority-3 item sorts first.
			return decision.getPriority() - another.decision.getPriority();
		}
	}

	/**
	 * An empty rule list means no restriction; otherwise one rule that is active on the current
	 * device date is enough.
	 */
	public boolean isWithinSchedule() {
		List<AdRule> rules = schedule.getRules();
		if (rules.size() == 0) {
			return true;
		} else {
			Date date = new Date(DeviceUtils.currentTimeMillis());
			for (AdRule rule : rules) {
				if (rule.isActiveOn(date)) {
					return true;
				}
			}
			return false;
		}
	}

	public AdDecision getDecision() {
		return decision;
	}

	public String getPosIdString() {
		return String.valueOf(posId);
	}
}
