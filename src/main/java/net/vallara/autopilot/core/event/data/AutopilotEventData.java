/*
 * Holds one immutable autopilot event and converts it to and from a JSON object. fromJson parses a
 * stored string, picks the event type from the shape of its "data" object, feeds the parsed fields
 * into a Builder and calls build; toJson writes them back, with writeData laying out "data"
 * according to the type. The constructor turns null strings into "", an empty id into a random
 * UUID and a non-positive entry time into 0, and copies the builder's collections into read-only
 * ones. toBuilder goes the other way, so callers can edit cases with removeInvalidCases or
 * replaceCaseId and build a new event.
 */
package net.vallara.autopilot.core.event.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.vallara.autopilot.core.AutopilotCore;
import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.utils.AppUtils;
import net.vallara.autopilot.utils.AssertionReporter;
import net.vallara.autopilot.utils.RuleIdUtils;

public class AutopilotEventData
{
	private final Context context;

	// basic fields
	private final String id; // never empty
	/**
	 * Supplied by the caller of fromJson, not read from the JSON, though toJson writes it back as
	 * "cid"; toString labels it "Event Id".
	 */
	private final long cid;
	/**
	 * Supplied by the caller and never written by toJson; fromJson also uses it as the entry time
	 * when the JSON has no "ts".
	 */
	private final long timestamp;

	private final String name;
	private final long entryTime;
	private final Double value;
	/**
	 * needsFix mirrors the JSON key "needToFix" and is what toJson writes; needToFix is kept apart
	 * and, unless the builder set it, build copies needsFix into it.
	 */
	private final boolean needsFix;
	private final boolean needToFix;
	private final String adNetwork;
	private final String sessionId;
	private final String accountId;

	/**
	 * toJson nests this under "event_meta"; in fromJson a non-empty value, with a data object that
	 * has no topic keys, makes the event type 2.
	 */
	private final String actionOccasionType;

	// 0 = count, 1 = analytic, 2 = ad action
	private final int type;

	// fields for analytic
	private final List<EventCase> cases;
	private final List<String> objectIds;
	private final Map<Integer, String> params;
	/**
	 * Written as "params.ver" only when params is non-empty, so a version with no params is lost
	 * on a JSON round trip.
	 */
	private final int version;


	// use builder to build instance

	private AutopilotEventData(Context context, String id, String name, Double value, boolean needsFix,
							String adNetwork, int type, String actionOccasionType, long entryTime,
							String sessionId, List<EventCase> cases, List<String> objectIds, Map<Integer, String> params,
							int version, long cid, long timestamp, boolean needToFix, String accountId)
	{
		this.context = context;
		this.value = value;
		this.needsFix = needsFix;
		this.type = type;
		this.version = version;

		this.cid = cid;
		this.timestamp = timestamp;
		this.needToFix = needToFix;
		this.accountId = accountId != null ? accountId : "";

		this.actionOccasionType = actionOccasionType != null ? actionOccasionType : "";

		// An empty or null id gets a fresh UUID, so a builder with no id yields a different id on
		// each build.
		if (!TextUtils.isEmpty(id))
		{
			this.id = id;
		}
		else
		{
			this.id = UUID.randomUUID().toString();
		}

		if (name != null)
		{
			this.name = name;
		}
		else
		{
			this.name = "";
		}

		if (adNetwork != null)
		{
			this.adNetwork = adNetwork;
		}
		else
		{
			this.adNetwork = "";
		}

		// Zero or negative times collapse to 0, e.g. -5 becomes 0; toJson writes the result as
		// "ts".
		if (entryTime > 0)
		{
			this.entryTime = entryTime;
		}
		else
		{
			this.entryTime = 0;
		}


		if (sessionId != null)
		{
			this.sessionId = sessionId;
		}
		else
		{
			this.sessionId = "";
		}

		// A read-only copy of the builder's list, so cases added later through the same builder
		// do not show up in this event.
		if (cases != null)
		{
			this.cases = Collections.unmodifiableList(new ArrayList<>(cases));
		}
		else
		{
			this.cases = Collections.emptyList();
		}

		if (objectIds != null)
		{
			this.objectIds = Collections.unmodifiableList(new ArrayList<>(objectIds));
		}
		else
		{
			this.objectIds = Collections.emptyList();
		}

		if (params != null)
		{
			this.params = Collections.unmodifiableMap(new HashMap<>(params));
		}
		else
		{
			this.params = Collections.emptyMap();
		}
	}

	/**
	 * True as soon as one non-empty entry of list is found in elements; an empty list, or one
	 * holding only empty or null entries, gives false.
	 */
	private static boolean containsAny(List<String> list, List<String> elements)
	{
		for (String element : list)
		{
			if (!TextUtils.isEmpty(element) && elements.contains(element.intern()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads a block such as {"ver":2,"vals":{"3":"x","5":""}}, setting version 2 and param 3 to
	 * "x"; empty values such as key 5 are skipped.
	 */
	private static void addParams(Builder builder, JsonObject dataJson)
	{
		JsonObject paramsJson = JsonHelper.getJsonObject(dataJson, "params");
		if (paramsJson == null)
		{
			return;
		}

		Integer version = JsonHelper.getInt(paramsJson, "ver");
		if (null != version)
		{
			builder.setVersion(version);
		}

		JsonObject valsJson = JsonHelper.getJsonObject(paramsJson, "vals");
		if (valsJson == null)
		{
			return;
		}

		try
		{
			for (Map.Entry<String, JsonElement> entry : valsJson.entrySet())
			{
				int paramIndex = Integer.parseInt(entry.getKey());
				String value = JsonHelper.asString(entry.getValue());
				if (!TextUtils.isEmpty(value))
				{
					builder.putParam(paramIndex, value);
				}
			}
		}
		catch (NumberFormatException e)
		{
			// A non-numeric key ends the loop here; params put before it stay in the builder, and
			// the rest of the event is still built.
			AssertionReporter.reportAssertionWithHint(AutopilotCore.getContext(),
					"AutopilotEventDataaddParams error dataJson = " + JsonHelper.toJsonString(dataJson), e);
		}
	}

	public long getCid()
	{
		return cid;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * "id", "cid", "name", "ts" and "data" are always written, the rest only when set; timestamp,
	 * accountId and needToFix are not part of the JSON.
	 */
	public JsonObject toJson()
	{
		JsonObject result = new JsonObject();
		result.addProperty("id", id);
		result.addProperty("cid", this.cid);

		result.addProperty("name", name);
		result.addProperty("ts", entryTime);
		if (!TextUtils.isEmpty(sessionId))
		{
			result.addProperty("sid", sessionId);
		}

		if (value != null)
		{
			result.addProperty("val", value);
		}

		if (needsFix)
		{
			result.addProperty("needToFix", true);
		}

		if (!TextUtils.isEmpty(adNetwork))
		{
			result.addProperty("ad_network", adNetwork);
		}

		if (!TextUtils.isEmpty(actionOccasionType))
		{
			JsonObject meta = new JsonObject();
			meta.addProperty("action_occasion_type", actionOccasionType);
			result.add("event_meta", meta);
		}

		writeData(result);

		return result;
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return type;
	}

	public long getEntryTime()
	{
		return entryTime;
	}

	public List<EventCase> getCases()
	{
		return cases;
	}

	public boolean isNeedToFix()
	{
		return needToFix;
	}

	public boolean isObjectsEvent()
	{
		// analytic event whose first case is of the "objects" topic type
		return type == 1 && (cases.size() > 0) && "objects".equals(cases.get(0).getTopicType());
	}

	private static void putIfNotEmpty(JsonObject json, String key, String value)
	{
		if (!TextUtils.isEmpty(value))
		{
			json.addProperty(key, value);
		}
	}

	/**
	 * Returns null when the string does not parse as a JSON object; otherwise it builds an event
	 * from the same keys toJson writes, plus the long-named topic keys.
	 */
	public static AutopilotEventData fromJson(Context context, String jsonStr, long cid, long timestamp, boolean needToFix, String accountId)
	{
		JsonObject json = JsonHelper.parseJsonObject(jsonStr);
		if (null == json)
		{
			return null;
		}

		String name = JsonHelper.getString(json, "name");
		String id = JsonHelper.getString(json, "id");
		String sid = JsonHelper.getString(json, "sid");
		Double val = JsonHelper.getDouble(json, "val");
		Long entryTime = JsonHelper.getLong(json, "ts");
		Boolean needsFix = JsonHelper.getBoolean(json, "needToFix");
		// A missing "needToFix" means false.
		if (null == needsFix)
		{
			needsFix = false;
		}

		String adNetwork = JsonHelper.getString(json, "ad_network");
		String actionOccasionType = JsonHelper.getString(JsonHelper.getJsonObject(json, "event_meta"), "action_occasion_type");

		Builder builder;
		JsonObject data = JsonHelper.getJsonObject(json, "data");
		int type;
		// No "data" object means a count event (type 0) with no cases.
		if (data == null)
		{
			builder = new Builder(context, name, 0);
		}
		else if (data.has("topic_id"))
		{
			builder = new Builder(context, name, 1);
			String topicId = JsonHelper.getString(data, "topic_id");
			String caseId = JsonHelper.getString(data, "case_id");
			String topicType = JsonHelper.getString(data, "topic_type");
			builder.addCase(new EventCase(topicId, caseId, topicType));
			addObjectIds(builder, data);
			addParams(builder, data);
		}
		else if (data.has("tp_id"))
		{
			builder = new Builder(context, name, 1);
			String topicId = JsonHelper.getString(data, "tp_id");
			String caseId = JsonHelper.getString(data, "ca_id");
			String topicType = JsonHelper.getString(data, "tp_type");
			builder.addCase(new EventCase(topicId, caseId, topicType));
			addObjectIds(builder, data);
			addParams(builder, data);
		}
		else
		{

			// Data without topic keys is a case list: type 2 when an action occasion type is
			// present, type 0 otherwise.
			if (TextUtils.isEmpty(actionOccasionType))
			{
				type = 0;
			}
			else
			{
				type = 2;
			}
			builder = new Builder(context, name, type);
			JsonArray casesJson = JsonHelper.getJsonArray(data, "cases");
			JsonArray topicTypesJson = JsonHelper.getJsonArray(data, "tp_types");
			if (casesJson != null)
			{
				// Case ids and "tp_types" are paired by index; if "tp_types" is shorter, each
				// extra case gets a null topic type and one assertion is reported for it.
				for (int i = 0, size = casesJson.size(); i < size; ++i)
				{
					String caseId = JsonHelper.asString(casesJson.get(i));
					String topicType = null;
					if (topicTypesJson != null)
					{
						if (topicTypesJson.size() > i)
						{
							topicType = JsonHelper.asString(topicTypesJson.get(i));
						}
						else
						{
							AssertionReporter.reportAssertionWithHint(context,
									"AutopilotEventData fromJson cases.length does not equal topicTypes.length \n" +
											"cases: " + casesJson.toString() +
											"\ntopicTypes: " + topicTypesJson.toString());
						}
					}
					// Cases read from a list carry no topic id.
					builder.addCase(new EventCase(null, caseId, topicType));
				}
			}
		}

		// A missing "id" stays null here, so the constructor gives the event a new UUID on every
		// parse.
		builder.setId(id);
		builder.setNeedsFix(needsFix);
		builder.setNeedToFix(needToFix);
		builder.setAdNetwork(adNetwork);
		builder.setCid(cid);
		builder.setSessionId(sid);
		builder.setValue(val);
		// With no "ts" the caller's timestamp is used, e.g. timestamp 1000 gives entryTime 1000.
		builder.setEntryTime(entryTime != null ? entryTime.longValue() : timestamp);

		builder.setTimestamp(timestamp);
		builder.setActionOccasionType(actionOccasionType);
		builder.setAccountId(accountId);

		return builder.build();
	}

	public String getAccountId()
	{
		return accountId;
	}

	/**
	 * Appends each element of "obj_ids" in array order, without filtering.
	 */
	private static void addObjectIds(Builder builder, JsonObject json)
	{
		JsonArray jsonArray = JsonHelper.getJsonArray(json, "obj_ids");
		if (jsonArray != null)
		{
			for (JsonElement id : jsonArray)
			{
				builder.addObjectId(JsonHelper.asString(id));
			}
		}
	}

	public static Builder newBuilder(Context context, String name, int type) {
		return new Builder(context, name, type);
	}

	public Builder toBuilder() {
		return new Builder(this);
	}

	/**
	 * Always adds a "data" object, even an empty one when the type is not 0, 1 or 2 or there is
	 * nothing to write.
	 */
	private void writeData(JsonObject json)
	{
		JsonObject dataJson = new JsonObject();
		switch (type)
		{
			case 2:
			case 0:
			{
				// count and ad action events list their case ids
				if (cases.size() > 0)
				{
					List<String> caseIds = new ArrayList<>();
					List<String> topicTypes = new ArrayList<>();
					// Cases with an empty case id are skipped; topicTypes keeps one entry per kept
					// case, null included, so index i of "tp_types" matches index i of "cases", as
					// fromJson expects.
					for (EventCase c : cases)
					{
						if (!TextUtils.isEmpty(c.getCaseId()))
						{
							caseIds.add(c.getCaseId());
							topicTypes.add(c.getTopicType());
						}
					}
					if (caseIds.size() > 0)
					{
						dataJson.add("cases", JsonHelper.toJsonArray(caseIds));
					}
					// "tp_types" is only written when at least one kept case has type "one_time"
					// or "rtot_popup"; e.g. cases (a, one_time), ("", x), (b, null) give cases [a,
					// b] and tp_types [one_time, null].
					if (topicTypes.size() > 0 && containsAny(topicTypes, Arrays.asList(new String[]{"one_time", "rtot_popup"})))
					{
						dataJson.add("tp_types", JsonHelper.toJsonArray(topicTypes));
					}
				}
				break;
			}
			case 1:
			{
				if (cases.size() > 0)
				{
					// Only the first case is written; if its topic id is empty no "tp_id" key
					// appears, and fromJson would then read this data through the case-list
					// branch.
					EventCase c = cases.get(0);
					putIfNotEmpty(dataJson, "tp_id", c.getTopicId());
					putIfNotEmpty(dataJson, "tp_type", c.getTopicType());
					putIfNotEmpty(dataJson, "ca_id", c.getCaseId());
				}

				if (objectIds.size() > 0)
				{
					dataJson.add("obj_ids", JsonHelper.toJsonArray(objectIds));
				}

				if (params.size() > 0)
				{
					JsonObject paramsJson = new JsonObject();
					paramsJson.addProperty("ver", version);
					JsonObject valsJson = new JsonObject();
					for (Map.Entry<Integer, String> e : params.entrySet())
					{
						// Integer keys become decimal strings, e.g. 3 becomes "3", which addParams
						// parses back; empty values are dropped.
						putIfNotEmpty(valsJson, String.valueOf(e.getKey()), e.getValue());
					}
					paramsJson.add("vals", valsJson);

					dataJson.add("params", paramsJson);
				}
				break;
			}
			default:
				break;
		}

		json.add("data", dataJson);
	}

	/**
	 * Mutable collector for the event's fields; name and type are fixed when it is created, and
	 * the lists and map are only created by the first add or put.
	 */
	public static class Builder
	{
		private final Context context;

		// basic fields
		private String id;
		private long cid;
		private long timestamp;

		private final int type; // required
		private final String name; // required

		private long entryTime;
		private Double value;
		private boolean needsFix;
		private String adNetwork;
		private String sessionId;
		private String actionOccasionType;
		private String accountId;

		/**
		 * Null means build falls back to needsFix.
		 */
		private Boolean needToFixOverride;

		private List<EventCase> cases;
		private List<String> objectIds;
		private Map<Integer, String> params;
		private int version;

		public Builder(Context context, String name, int type) {
			this.context = context;
			this.type = type;
			this.name = name;
		}

		/**
		 * needToFix is carried as an explicit override, so the rebuilt event keeps it even if
		 * setNeedsFix is later called.
		 */
		private Builder(AutopilotEventData event) {
			this.context = event.context;

			this.type = event.type;
			this.name = event.name;

			this.id = event.id;
			this.value = event.value;
			this.needsFix = event.needsFix;
			this.adNetwork = event.adNetwork;
			this.entryTime = event.entryTime;
			this.sessionId = event.sessionId;

			// Copies of the event's read-only collections, so the builder can add to them.
			this.cases = new ArrayList<>(event.cases);
			this.objectIds = new ArrayList<>(event.objectIds);
			this.params = new HashMap<>(event.params);
			this.version = event.version;

			this.cid = event.cid;
			this.timestamp = event.timestamp;
			this.needToFixOverride = event.needToFix;

			this.accountId = event.accountId;
			this.actionOccasionType = event.actionOccasionType;
		}

		public Builder setId(String id) {
			this.id = id;
			return this;
		}

		public Builder addCase(EventCase aCase) {
			if (cases == null) {
				cases = new ArrayList<>();
			}
			cases.add(aCase);
			return this;
		}

		public Builder setValue(Double value)
		{
			this.value = value;
			return this;
		}

		public Builder setNeedsFix(boolean needsFix)
		{
			this.needsFix = needsFix;
			return this;
		}

		public Builder setAdNetwork(String adNetwork)
		{
			this.adNetwork = adNetwork;
			return this;
		}

		public Builder setActionOccasionType(String actionOccasionType)
		{
			this.actionOccasionType = actionOccasionType;
			return this;
		}

		public Builder setEntryTime(long entryTime)
		{
			this.entryTime = entryTime;
			return this;
		}

		public Builder setSessionId(String sessionId)
		{
			this.sessionId = sessionId;
			return this;
		}

		public Builder setAccountId(String accountId)
		{
			this.accountId = accountId;
			return this;
		}

		/**
		 * Returns the builder's own list, or null on a fresh builder before any case is added.
		 */
		public List<EventCase> getCases()
		{
			return cases;
		}

		public Builder addCases(List<EventCase> aCases)
		{
			if (cases == null)
			{
				cases = new ArrayList<>();
			}
			cases.addAll(aCases);
			return this;
		}

		public Builder addObjectId(String objectId)
		{
			if (objectIds == null)
			{
				objectIds = new ArrayList<>();
			}
			objectIds.add(objectId);
			return this;
		}

		@SuppressLint("UseSparseArrays")
		public Builder putParam(int key, String value)
		{
			if (params == null)
			{
				params = new HashMap<>();
			}
			params.put(key, value);
			return this;
		}

		public Builder setVersion(int version)
		{
			this.version = version;
			return this;
		}

		public Builder setCid(long cid)
		{
			this.cid = cid;
			return this;
		}

		public Builder setTimestamp(long timestamp)
		{
			this.timestamp = timestamp;
			return this;
		}

		public Builder setNeedToFix(boolean needToFix) {
			this.needToFixOverride = needToFix;
			return this;
		}

		/**
		 * May be called repeatedly; each event gets its own copy of the collections, so later adds
		 * do not affect events already built.
		 */
		public AutopilotEventData build()
		{
			return new AutopilotEventData(context, id, name, value, needsFix, adNetwork, type,
					actionOccasionType, entryTime, sessionId, cases, objectIds, params, version,
					cid, timestamp, needToFixOverride != null ? needToFixOverride.booleanValue() : needsFix, accountId);
		}

		// return true if anything changed
		public boolean removeInvalidCases() {
			// Needs a non-null case list, as a builder from toBuilder has. Drops cases whose case
			// id is empty or that RuleIdUtils.isRuleId accepts, and swaps the list only when
			// something was dropped.
			boolean hasChange = false;
			if (cases.size() > 0) {
				ArrayList<EventCase> newList = new ArrayList<>();
				for (EventCase c : cases) {
					String caseId = c.getCaseId();
					if (TextUtils.isEmpty(caseId) || RuleIdUtils.isRuleId(caseId)) {
						hasChange = true;
						continue;
					}
					newList.add(c);
				}
				if (hasChange) {
					cases = newList;
				}
			}
			return hasChange;
		}

		public boolean replaceCaseId(String originId, String newId) {
			// Needs a non-null case list. Every case whose id equals originId is replaced by a new
			// case with the same topic id and type; TextUtils.equals matches two nulls, so a null
			// originId hits cases with a null case id.
			boolean hasChange = false;
			if (cases.size() > 0) {
				ArrayList<EventCase> newList = new ArrayList<>();
				for (EventCase c : cases) {
					String caseId = c.getCaseId();
					if (TextUtils.equals(originId, caseId)) {
						newList.add(new EventCase(c.getTopicId(), newId, c.getTopicType()));
						hasChange = true;
						continue;
					}
					newList.add(c);
				}
				if (hasChange) {
					cases = newList;
				}
			}
			return hasChange;
		}

	}

	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		// Returns an empty string unless the app is debuggable.
		if (AppUtils.isDebuggable(AutopilotCore.getContext()))
		{
			s.append("Event Id: ");
			s.append(cid);
			s.append("\nTimeStamp: ");
			s.append(timestamp);
			s.append("\nNeedToFix: ");
			s.append(needToFix);
			s.append("\nccountId: ");
			s.append(accountId);
			s.append("\nJson: ");
			s.append(JsonHelper.formatJson(this.toJson().toString()));
		}
		return s.toString();
	}
}
