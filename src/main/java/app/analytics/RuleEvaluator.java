/*
 * Turns downloaded engagement definitions into a trigger index and later picks an engagement to
 * show for an incoming event. syncRules rewrites a rules object in place: metaData maps each
 * engagement id to its settings, and triggers maps an event type name to engagement ids with their
 * conditions. selectEngagement reads an object with the same keys plus a history object. It keeps
 * the engagements whose throttling scope, TTL and conditions all pass for the event, and returns
 * one of them at random. matchAll and matchCondition do the per-condition comparisons for both
 * steps.
 */
package app.analytics;

import com.gainsight.px.mobile.Logger;
import com.gainsight.px.mobile.ValueMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleEvaluator {
    public final Marker appContext;

    public RuleEvaluator(Marker appContext) {
        this.appContext = appContext;
    }

    /**
     * Rebuilds triggers and metaData in rules from availableEngagements. A non-null
     * unqualifiedEngagements turns on replacement mode: each incoming engagement first loses its
     * old entries but keeps its old arrivalTime, and afterwards every listed id is removed. With a
     * null list, entries are only added or overwritten, and arrivalTime is now.
     */
    public void syncRules(Logger logger, JSONArray availableEngagements, JSONObject rules, JSONArray unqualifiedEngagements) {

        if (rules == null) {
            return;
        }
        try {
            JSONObject metaData = rules.optJSONObject("metaData");
            JSONObject engagementsTriggers = rules.optJSONObject("triggers");


            // Missing sections are created and attached to rules, so callers see the result in the
            // same object they passed.
            if (metaData == null) {
                metaData = new JSONObject();
                rules.putOpt("metaData", metaData);
            }

            if (engagementsTriggers == null) {
                engagementsTriggers = new JSONObject();
                rules.putOpt("triggers", engagementsTriggers);
            }
            // arrivalTime starts as now and changes only in replacement mode, where each
            // engagement keeps its earlier value if it had one.
            long now = System.currentTimeMillis();
            long arrivalTime = now;
            if (availableEngagements != null) {


                for (int engagementIndex = 0; engagementIndex < availableEngagements.length(); engagementIndex++) {
                    JSONObject engagementJson = availableEngagements.optJSONObject(engagementIndex);
                    // Each element must be an object that holds engagementPayload.
                    JSONObject engagementPayload = engagementJson.optJSONObject("engagementPayload");
                    String engagementId = engagementPayload.optString("engagementId");

                    if (unqualifiedEngagements != null) {
                        // The old metaData entry and this id's trigger under every event type are
                        // dropped before the rebuild, so triggers for events the new rules no
                        // longer name do not linger. The earlier arrivalTime is carried over so
                        // the TTL keeps counting from first arrival; an engagement first synced at
                        // time T and synced again later keeps T.
                        JSONObject existingEngagement = metaData.optJSONObject(engagementId);
                        arrivalTime = existingEngagement != null ? existingEngagement.optLong("arrivalTime", now) : now;
                        metaData.remove(engagementId);
                        //remove from triggers too
                        @SuppressWarnings("unchecked")
                        Iterator<String> eventNames = engagementsTriggers.keys();
                        while (eventNames.hasNext()) {
                            JSONObject event = engagementsTriggers.optJSONObject(eventNames.next());
                            event.remove(engagementId);
                        }
                    }


                    String ruleEngineVersion = engagementPayload.optString("ruleEngineVersion", "");
                    // Only engine version 0.1 is indexed. Other versions are logged and, in
                    // replacement mode, end up with no entries, since theirs were just removed.
                    if (ruleEngineVersion.equals("0.1")) {

                        JSONObject engagementMeta = new JSONObject();

                        engagementMeta.put("engagement", engagementJson);
                        engagementMeta.put("ruleEngineVersion", ruleEngineVersion);
                        engagementMeta.put("ignoreThrottling", engagementPayload.optBoolean("ignoreThrottling"));
                        engagementMeta.put("ttl", engagementJson.optLong("ttl", 0));
                        engagementMeta.put("arrivalTime", arrivalTime);

                        // get throws JSONException when rules is absent. The outer catch then ends
                        // the whole sync and keeps the engagements already processed.
                        Object rulesPayload = engagementPayload.get("rules");
                        JSONObject jsonRules = null;

                        // Rules may arrive as JSON text or as an object. Any other type leaves
                        // jsonRules null, so the engagement gets metaData but no triggers.
                        if (rulesPayload instanceof String) {
                            jsonRules = new JSONObject(engagementPayload.optString("rules"));
                        } else if (rulesPayload instanceof JSONObject) {
                            jsonRules = engagementPayload.optJSONObject("rules");
                        }

                        if (jsonRules != null) {
                            // Each rule set becomes at most one trigger entry for this engagement.
                            JSONArray ruleSets = jsonRules.optJSONArray("ruleSets");

                            for (int i = 0; i < ruleSets.length(); i++) {

                                JSONObject ruleSet = ruleSets.optJSONObject(i);

                                String eventName;
                                // The rule set id picks a default event type name. An unknown id
                                // gives null, which keeps the set out of triggers unless a type
                                // rule below supplies a name.
                                switch (ruleSet.optString("id")) {
                                    case "customEvents":
                                        eventName = Event.EventType.CUSTOM.name();
                                        break;
                                    case "screenEvents":
                                        eventName = Event.EventType.SCREEN.name();
                                        break;
                                    case "clickEvents":
                                        eventName = Event.EventType.TAP.name();
                                        break;
                                    default:
                                        eventName = null;
                                        break;
                                }
                                JSONObject event = new JSONObject();
                                JSONArray propertiesVector = new JSONArray();
                                JSONObject propertiesContainer = new JSONObject();
                                JSONArray conditions = new JSONArray();
                                boolean platformScope = true;
                                boolean isOccurrenceCondition = false;

                                JSONArray rulesVector = ruleSet.optJSONArray("rules");
                                // The loop stops at the first platform rule that fails for
                                // ANDROID, since the whole set is then out of scope.
                                for (int ruleIndex = 0; ruleIndex < rulesVector.length() && platformScope; ruleIndex++) {
                                    JSONObject rule = rulesVector.optJSONObject(ruleIndex);

                                    switch (rule.optString("id")) {

                                        // These ids replace the event type name with the rule's
                                        // value. That value must equal an Event.EventType name for
                                        // selectEngagement to find the trigger, because lookups
                                        // there use getType().name().
                                        case "type":
                                        case "eventType":
                                        case "applicationEventsTypes":
                                            eventName = rule.optString("value");
                                            break;
                                        case "aptrinsicInternalEventName":
                                            // Keys the property rules under the event name given
                                            // by the value; selectEngagement compares this key
                                            // with a custom event's name. Rules that fall to the
                                            // default case are added to this same
                                            // propertiesVector.
                                            propertiesContainer.put(rule.optString("value"), propertiesVector);
                                            break;
                                        case "platform":
                                        case "mobilePlatform":
                                            // matchCondition receives the literal ANDROID as the
                                            // value, so a string rule with operator is and value
                                            // ["IOS"] makes this false.
                                            platformScope = matchCondition(rule, "ANDROID");
                                            break;
                                        case "screenName":
                                        case "screenClass":
                                        case "version":
                                            // These go to conditions, which matchAll later checks
                                            // against the event's screen, version and
                                            // fromBackground values.
                                            conditions.put(rule);
                                            break;
                                        case "fromBackground":
                                            conditions.put(rule);
                                            isOccurrenceCondition = true;
                                            break;
                                        default:
                                            propertiesVector.put(rule);
                                            break;

                                    }

                                }

                                // APP_OPENED sets without their own fromBackground rule get one
                                // that requires false. By default they then match only when the
                                // event's fromBackground is false or absent, since
                                // selectEngagement defaults it to false.
                                if (eventName != null && eventName.equals(Event.EventType.APP_OPENED.name()) && !isOccurrenceCondition) {
                                    //add default fromBackground condition
                                    JSONObject occurrenceCondition = new JSONObject();
                                    occurrenceCondition.put("id","fromBackground");
                                    occurrenceCondition.put("operator","equals");
                                    occurrenceCondition.put("value","false");
                                    occurrenceCondition.put("condition","and");
                                    occurrenceCondition.put("ruleGroupIndex",0);
                                    occurrenceCondition.put("type","boolean");
                                    conditions.put(occurrenceCondition);
                                }

                                event.put("propertiesContainer", propertiesContainer);
                                event.put("conditions", conditions);

                                // A set for another platform, or with no event name, is dropped.
                                // If two sets of one engagement resolve to the same event name,
                                // the later set replaces the earlier one.
                                if (platformScope && eventName != null) {
                                    JSONObject events = engagementsTriggers.optJSONObject(eventName);
                                    if (events == null) {
                                        events = new JSONObject();
                                        engagementsTriggers.put(eventName, events);

                                    }

                                    events.put(engagementId, event);

                                }

                            }
                        }

                        // Written after the rule sets, so metaData also holds engagements whose
                        // rule sets produced no triggers.
                        metaData.put(engagementId, engagementMeta);

                    } else {
                        logger.verbose("Not supported evaluation engine version");
                    }
                }

                // This removal runs only when availableEngagements is non-null and comes after the
                // additions, so an id in both lists ends up removed.
                if (unqualifiedEngagements != null && unqualifiedEngagements.length() > 0) {

                    for (int i = 0; i < unqualifiedEngagements.length(); i++) {
                        //Update engagement information
                        String engagementId = unqualifiedEngagements.optString(i);
                        metaData.remove(engagementId);

                        @SuppressWarnings("unchecked")
                        Iterator<String> eventNames = engagementsTriggers.keys();
                        while (eventNames.hasNext()) {
                            JSONObject event = engagementsTriggers.optJSONObject(eventNames.next());
                            event.remove(engagementId);
                        }
                    }
                }
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Returns one qualifying engagement id chosen at random, or null. Engagements whose TTL has
     * passed are removed from this event type's triggers inside engagementMeta. When canShow is
     * false, only engagements with ignoreThrottling can qualify.
     */
    public String selectEngagement(Event event, JSONObject engagementMeta, String sessionId, boolean canShow) {
        try

        {
            String parsedEngagementId = null;
            // Missing sections are replaced by empty local objects that are not stored back, so a
            // missing triggers section simply yields null.
            JSONObject eventTriggers = engagementMeta.optJSONObject("triggers");
            JSONObject campaignsHistory = engagementMeta.optJSONObject("history");
            JSONObject metaData = engagementMeta.optJSONObject("metaData");

            if (campaignsHistory == null) {
                campaignsHistory = new JSONObject();
            }

            if (metaData == null) {
                metaData = new JSONObject();
            }
            if (eventTriggers == null) {
                eventTriggers = new JSONObject();
            }

            ArrayList<String> qualifiedEngagements = new ArrayList<>();
            //Fetch variables from event
            JSONObject eventTypeTriggers = eventTriggers.optJSONObject(event.getType().name());

            //Looking for qualified triggers
            if (eventTypeTriggers != null) {
                @SuppressWarnings("unchecked")
                Iterator<String> eventNames = eventTypeTriggers.keys();
                // valueMap gathers the values conditions are matched against, keyed by the ids
                // syncRules put into conditions: screenName, screenClass, version, build and
                // fromBackground.
                HashMap<String, Object> valueMap = new HashMap<>();

                ArrayList<String> filter = new ArrayList<>();
                String version = null;
                int build = -1;
                boolean fromBackground = false;

                ValueMap vm = event.getPayload();
                if (vm != null) {
                    version = vm.getString("version");
                    // When a payload is present, a missing build reads as 0 rather than -1, so the
                    // appInfo fallback below fills build only when there is no payload.
                    build = vm.getInt("build", 0);
                    fromBackground = vm.getBoolean("fromBackground", false);
                    ValueMap screenEventData = vm.getValueMap("screenEventData");
                    if (screenEventData != null) {
                        valueMap.put("screenName", screenEventData.getString("screenName"));
                        valueMap.put("screenClass", screenEventData.getString("screenClass"));
                    }
                }

                // Values still unset are taken from the event's appInfo; a version from the
                // payload takes precedence.
                if (version == null || -1 == build) {
                    ValueMap appInfoEvent = event.getValueMap("appInfo");
                    if (appInfoEvent != null) {
                        if (version == null) {
                            version = appInfoEvent.getString("version");
                        }

                        if (-1 == build) {
                            build = appInfoEvent.getInt("build", build);
                        }
                    }

                }


                valueMap.put("version", version);
                valueMap.put("build", build);
                valueMap.put("fromBackground", fromBackground);

                long now = System.currentTimeMillis();

                // Ids iterated here come from this event type's triggers. An id without a metaData
                // entry never qualifies.
                while (eventNames.hasNext()) {
                    String currCampaignId = eventNames.next();

                    boolean skip = false;
                    JSONObject qualification = metaData.optJSONObject(currCampaignId);
                    if (qualification != null) {
                        // qualificationScope.type names a Throttle. Without a scope, or with a type
                        // that names none, history keeps nothing back.
                        JSONObject qualificationScope = qualification.optJSONObject("engagement").optJSONObject("engagementPayload").optJSONObject("qualificationScope");
                        String scopeType = qualificationScope != null ? qualificationScope.optString("type") : null;
                        Throttle scope = null;
                        for (Throttle throttle : Throttle.values()) {
                            if (throttle.name().equals(scopeType)) {
                                scope = throttle;
                            }
                        }
                        //Ignore engagement qualification by history
                        JSONObject history = campaignsHistory.optJSONObject(currCampaignId);
                        if (scope != null) switch (scope) {
                            case ONCE:
                                // ONCE is blocked by any history entry; ONCE_PER_SESSION is
                                // blocked only when that history holds the given sessionId.
                                skip = history != null;
                                break;
                            case ONCE_PER_SESSION:
                                skip = history != null ? history.has(sessionId) : false;
                                break;
                        }
                        //Ignore engagement qualification by throttling and ttl
                        if (!skip) {
                            // Unless canShow is set, only engagements with ignoreThrottling go
                            // on.
                            skip = !canShow && !qualification.optBoolean("ignoreThrottling", false);
                            // TTL is in seconds and counts from arrivalTime in milliseconds; a
                            // zero in either means no expiry. Example: arrivalTime 1,000,000 and
                            // ttl 60 expire once now passes 1,060,000. Expired ids are queued for
                            // removal even when canShow already skipped them, but not when history
                            // did.
                            long arrivalTime = qualification.optLong("arrivalTime", 0);
                            long ttl = qualification.optLong("ttl", 0);

                            if (arrivalTime > 0 && ttl > 0 && arrivalTime + ttl * 1000 < now) {
                                filter.add(currCampaignId);
                                skip = true;
                            }
                        }
                        if (!skip) {
                            JSONObject currentTrigger = eventTypeTriggers.optJSONObject(currCampaignId);

                            // Trigger conditions are checked first. For CUSTOM events a match is
                            // then decided again by the property check below, starting from false.
                            boolean qualifiedEngagement = matchAll(currentTrigger.optJSONArray("conditions"), valueMap);
                            if (event.getType() == Event.EventType.CUSTOM && qualifiedEngagement) {
                                qualifiedEngagement = false;
                                ValueMap customEventData = event.getPayload().getValueMap("customEventData");
                                if (customEventData != null) {
                                    String customEventName = customEventData.getString("name");
                                    ValueMap customEventProperties = customEventData.getValueMap("properties");
                                    JSONObject propertiesContainer = currentTrigger.optJSONObject("propertiesContainer");

                                    //TODO need to test situation with multiple properties containers !
                                    if (propertiesContainer.keys().hasNext()) {
                                        // Only the first key of propertiesContainer is compared
                                        // with the custom event's name. A trigger with an empty
                                        // container, or with a different name, does not qualify.
                                        String containerEventName = propertiesContainer.keys().next();
                                        if (containerEventName.equals(customEventName)) {
                                            JSONArray filterCriteria = propertiesContainer.optJSONArray(containerEventName);
                                            // An empty or missing criteria list accepts any
                                            // properties. Non-empty criteria leave the engagement
                                            // unqualified when the event carries no properties.
                                            if (filterCriteria != null && filterCriteria.length() > 0) {
                                                if (customEventProperties != null) {
                                                    qualifiedEngagement = matchAll(filterCriteria, customEventProperties);
                                                }
                                            } else {
                                                qualifiedEngagement = true;
                                            }
                                        }
                                    }
                                }
                            }

                            if (qualifiedEngagement) {
                                qualifiedEngagements.add(currCampaignId);
                            }
                        }
                    }
                }

                // Picks one of the qualified ids uniformly at random, so repeated calls with equal
                // input may return different engagements.
                parsedEngagementId = qualifiedEngagements.isEmpty() ? null : qualifiedEngagements.get(new Random().nextInt(qualifiedEngagements.size()));
                // Removal waits until the key iteration is over instead of editing the object
                // while its keys are being walked.
                if (!filter.isEmpty()) {
                    for (String currEngagementId : filter) {
                        eventTypeTriggers.remove(currEngagementId);
                    }
                }
            }

            return parsedEngagementId;
        } catch (JSONException e) {
            // A JSON failure anywhere, including one thrown by matchAll, yields no selection.
            return null;
        }

    }

    /**
     * Returns true when every criterion matches, or as soon as one matching criterion has
     * condition or, which sets the counter to the full size and ends the loop. A criterion fails
     * when its id has no value in the map. Example: for [a and, b or, c and] with a and b
     * matching, the counter goes 1 then 3 and returns true without checking c. An empty array
     * returns true.
     */
    public final boolean matchAll(JSONArray filterCriteria, Map<String, Object> values) throws JSONException {
        int qualifiedCounter = 0;
        int criteriaSize = filterCriteria.length();
        for (int i = 0; i < criteriaSize && qualifiedCounter < criteriaSize; i++) {
            JSONObject mapCriteria = filterCriteria.optJSONObject(i);
            String key = mapCriteria.getString("id");
            Object value = values.get(key);

            if (value != null && matchCondition(mapCriteria, value)) {
                qualifiedCounter = mapCriteria.optString("condition").equals("or") ? criteriaSize : qualifiedCounter + 1;
            }
        }

        return qualifiedCounter == criteriaSize;
    }

    /**
     * Compares one rule against one value by its type and operator. It returns false for an
     * unknown type or operator, for a value of the wrong Java type, or for any exception, which is
     * caught.
     */
    public boolean matchCondition(JSONObject mapCriteria, Object criteriaValue) {

        String conditionType = mapCriteria.optString("type");

        switch (conditionType) {
            case "positiveMultiValueSelector":
            case "string":
                try {
                    JSONArray values = mapCriteria.optJSONArray("value");
                    String operator = mapCriteria.optString("operator");
                    // The cast throws for values that are not Strings, so a string rule never
                    // matches a number or a boolean.
                    String criteria = (String) criteriaValue;
                    // The comparison operators need value to be a non-empty array; an empty array
                    // makes get(0) throw, which the catch turns into false. isEmpty and isNotEmpty
                    // are reached only when value is not an array.
                    if (values != null && values.get(0) instanceof Object) {

                        // Each positive operator succeeds if any listed value matches, and its
                        // negated form fails if any does. Example: contains with ["abc","z"]
                        // matches the input xabcx, so notContains returns false for it.
                        switch (operator) {
                            case "is":
                            case "in":

                                for (int i = 0; i < values.length(); i++) {
                                    if (values.optString(i).equals(criteria)) {
                                        return true;
                                    }
                                }

                                return false;
                            case "isNot":
                                for (int i = 0; i < values.length(); i++) {
                                    if (values.optString(i).equals(criteria)) {
                                        return false;
                                    }
                                }

                                return true;
                            // contains tests whether the input includes the listed text, not the
                            // other way round.
                            case "contains":

                                for (int i = 0; i < values.length(); i++) {
                                    if (criteria.contains(values.optString(i))) {
                                        return true;
                                    }
                                }

                                return false;

                            case "notContains":
                                for (int i = 0; i < values.length(); i++) {
                                    if (criteria.contains(values.optString(i))) {
                                        return false;
                                    }
                                }

                                return true;

                            case "startsWith":

                                for (int i = 0; i < values.length(); i++) {
                                    if (criteria.startsWith(values.optString(i))) {
                                        return true;
                                    }
                                }

                                return false;

                            case "notStartsWith":
                                for (int i = 0; i < values.length(); i++) {
                                    if (criteria.startsWith(values.optString(i))) {
                                        return false;
                                    }
                                }

                                return true;

                            case "endsWith":

                                for (int i = 0; i < values.length(); i++) {
                                    if (criteria.endsWith(values.optString(i))) {
                                        return true;
                                    }
                                }

                                return false;

                            case "notEndsWith":
                                for (int i = 0; i < values.length(); i++) {
                                    if (criteria.endsWith(values.optString(i))) {
                                        return false;
                                    }
                                }

                                return true;
                        }
                    } else {
                        switch (operator) {
                            case "isEmpty":
                                return criteria == null || criteria.length() == 0;
                            case "isNotEmpty":
                                return criteria != null && criteria.length() > 0;
                        }

                    }
                } catch (Exception e) {

                }
                break;
            case "boolean":

                try {
                    // optBoolean turns a missing value into false. An input that is not a Boolean
                    // throws on the cast and ends as false.
                    boolean ruleValue = mapCriteria.optBoolean("value");
                    boolean criteria = (boolean) criteriaValue;

                    return ruleValue == criteria;

                } catch (Exception e) {

                }
                break;
            case "number":
                try {
                    int ruleValue = mapCriteria.optInt("value");
                    String operator = mapCriteria.optString("operator");
                    // Only Integer inputs pass this cast; other number types throw and the rule
                    // fails. The rule value is read with optInt, so a missing one compares as 0.
                    int criteria = (int) criteriaValue;

                    switch (operator) {
                        case "equals":
                            return ruleValue == criteria;
                        case "notEquals":
                            return ruleValue != criteria;
                        case "greaterThan":
                            return criteria > ruleValue;
                        case "smallerThan":
                            return criteria < ruleValue;
                    }

                } catch (Exception e) {

                }

                break;
            case "datetime":
                try {
                    JSONArray ruleValues = mapCriteria.optJSONArray("value");
                    String operator = mapCriteria.optString("operator");
                    long criteriaDate = 0;
                    // Inputs may be date text parsed by DateUtils.DateParser or milliseconds as a
                    // Long. Anything else leaves criteriaDate at 0, which fails the check below.
                    if (criteriaValue instanceof String) {
                        criteriaDate = DateUtils.DateParser.parse((String) criteriaValue).getTime();
                    } else if (criteriaValue instanceof Long) {
                        criteriaDate = (long) criteriaValue;
                    }
                    // Rule values are millisecond instants for on, before, after and between, and
                    // day counts for the relative operators.
                    if (criteriaDate > 0 && ruleValues.get(0) instanceof Object) {
                        switch (operator) {
                            case "on":
                                return ruleValues.optLong(0) == criteriaDate;
                            case "before":
                                return criteriaDate < ruleValues.optLong(0);
                            case "after":
                                return criteriaDate > ruleValues.optLong(0);
                            case "between":
                                long leftRange = ruleValues.optLong(0);
                                long rightRange = ruleValues.optLong(1);
                                // Exclusive on both ends: an input equal to either bound fails.
                                return criteriaDate > leftRange && criteriaDate < rightRange;
                            case "lessThan":
                                long currentDate = System.currentTimeMillis();
                                // lessThan N means within the last N days. For N = 7 the cutoff is
                                // now minus 604,800,000 ms, and the input must be later than that.
                                long daysInFuture = (long) 1000 * 60 * 60 * 24 * ruleValues.optInt(0);
                                return criteriaDate > (currentDate - daysInFuture);
                            case "moreThan":
                                currentDate = System.currentTimeMillis();
                                // moreThan N means earlier than N days ago.
                                long daysInPast = (long) 1000 * 60 * 60 * 24 * ruleValues.optInt(0);
                                return criteriaDate < (currentDate - daysInPast);
                            case "exactly":
                                currentDate = System.currentTimeMillis();
                                // exactly N keeps the open 24-hour window between N+1 and N days
                                // ago. For N = 2 the input must be after 72 hours ago and before
                                // 48 hours ago.
                                long startOfPeriod = currentDate - ((long) 1000 * 60 * 60 * 24 * (ruleValues.optInt(0) + 1));
                                long endOfPeriod = currentDate - ((long) 1000 * 60 * 60 * 24 * (ruleValues.optInt(0)));
                                return criteriaDate > startOfPeriod && criteriaDate < endOfPeriod;
                        }
                    }

                } catch (Exception e) {

                }
                break;

        }
        return false;

    }

    //Inner types
    public enum Throttle {
        /**
         * Names must match qualificationScope.type exactly, as selectEngagement compares them.
         */
        ONCE_PER_SESSION,
        ONCE
    }
}
