/*
 * Tests the rule evaluator at two levels. syncRules writes engagements into the shared stored
 * object, under metaData and under triggers keyed by event type. selectEngagement then reads that
 * object, with any history put into it, and returns the id of the engagement whose rules an event
 * meets. matchCondition and matchAll are checked directly on single criteria. JUnit makes a fresh
 * instance per test, so each test gets its own evaluator and an empty stored object. The helpers
 * splice their arguments into JSON text unescaped, so each argument must already be a valid JSON
 * fragment.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gainsight.px.mobile.Logger;
import com.gainsight.px.mobile.ScreenEventData;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuleEvaluatorTest {
    final RuleEvaluator evaluator = new RuleEvaluator(new Marker());
    final Logger logger = new Logger("test");
    final JSONObject stored = new JSONObject();

    static JSONObject engagement(String id, String scope, String ruleSets) throws JSONException {
        // The ttl starts at 0 and the engine version at 0.1; tests raise either with put after
        // building.
        return new JSONObject("{\"ttl\":0,\"engagementPayload\":{\"engagementId\":\"" + id + "\",\"engagementVersion\":\"1\","
                + "\"ruleEngineVersion\":\"0.1\",\"qualificationScope\":{\"type\":\"" + scope + "\"},"
                + "\"rules\":{\"ruleSets\":" + ruleSets + "}}}");
    }

    static String customRule(String event, String filters) {
        // The event-name rule always comes first, and filters is pasted after it unchanged, so it
        // must be empty or begin with a comma.
        return "[{\"id\":\"customEvents\",\"rules\":[{\"id\":\"aptrinsicInternalEventName\",\"value\":\"" + event + "\"}" + filters + "]}]";
    }

    void sync(JSONObject... engagements) {
        // A null removal list means only additions and updates are applied.
        evaluator.syncRules(logger, new JSONArray(java.util.List.of(engagements)), stored, null);
    }

    static Event custom(String name, Map<String, Object> properties) {
        // Only the name and properties vary; null properties give an event with no values for
        // property filters to read.
        return new CustomPayload("m", new Date(), null, null, "v", "s", name, properties, false);
    }

    static JSONObject rule(String json) throws JSONException {
        return new JSONObject(json);
    }

    @Test
    public void aCustomEventQualifiesByNameAndPropertyFilters() throws Exception {
        sync(engagement("big", "ONCE", customRule("purchase", ",{\"id\":\"amount\",\"type\":\"number\",\"operator\":\"greaterThan\",\"value\":10}")),
                engagement("any", "ONCE", customRule("signup", "")));
        // The last argument true lets selection go ahead; false holds it back, as the throttling
        // test shows.
        assertEquals("big", evaluator.selectEngagement(custom("purchase", Map.of("amount", 42)), stored, "s", true));
        // 5 fails greaterThan 10, and a null property map leaves the amount filter nothing to
        // match, so both calls return null.
        assertNull(evaluator.selectEngagement(custom("purchase", Map.of("amount", 5)), stored, "s", true));
        assertNull(evaluator.selectEngagement(custom("purchase", null), stored, "s", true));
        assertEquals("any", evaluator.selectEngagement(custom("signup", null), stored, "s", true));
        assertNull(evaluator.selectEngagement(custom("other", null), stored, "s", true));
    }

    @Test
    public void screenAndAppOpenedRulesMatchTheirEvents() throws Exception {
        sync(engagement("home", "ONCE", "[{\"id\":\"screenEvents\",\"rules\":[{\"id\":\"screenName\",\"type\":\"string\",\"operator\":\"is\",\"value\":[\"Home\"]}]}]"),
                engagement("opened", "ONCE", "[{\"id\":\"other\",\"rules\":[{\"id\":\"eventType\",\"value\":\"APP_OPENED\"}]}]"));
        // Screen rules compare screenName against the listed names, so Home matches and Settings
        // does not.
        Event home = new ScreenPayload("m", new Date(), null, null, "v", "s", new ScreenEventData("Home", "HomeActivity"), false);
        Event settings = new ScreenPayload("m", new Date(), null, null, "v", "s", new ScreenEventData("Settings", "SettingsActivity"), false);
        assertEquals("home", evaluator.selectEngagement(home, stored, "s", true));
        assertNull(evaluator.selectEngagement(settings, stored, "s", true));

        // The APP_OPENED rule selects only an opening with fromBackground false; a return from the
        // background gives null.
        Event fresh = new InnerPayload(Event.EventType.APP_OPENED, "m", new Date(), null, null, "v", "s", Map.of("fromBackground", false), false);
        Event resumed = new InnerPayload(Event.EventType.APP_OPENED, "m", new Date(), null, null, "v", "s", Map.of("fromBackground", true), false);
        assertEquals("opened", evaluator.selectEngagement(fresh, stored, "s", true));
        assertNull(evaluator.selectEngagement(resumed, stored, "s", true));
    }

    @Test
    public void historyThrottlingTtlPlatformAndEngineVersionKeepEngagementsBack() throws Exception {
        // All three engagements answer go, and each is kept back in its own way: by ttl, by an IOS
        // platform criterion, or by a newer rule engine version.
        JSONObject expiring = engagement("expiring", "ONCE", customRule("go", "")).put("ttl", 60);
        JSONObject ios = engagement("ios", "ONCE", "[{\"id\":\"customEvents\",\"rules\":[{\"id\":\"platform\",\"type\":\"string\",\"operator\":\"is\",\"value\":[\"IOS\"]},"
                + "{\"id\":\"aptrinsicInternalEventName\",\"value\":\"go\"}]}]");
        JSONObject future = engagement("future", "ONCE", customRule("go", ""));
        // An engine version of 0.2, above the helper's 0.1, keeps the engagement out of metaData
        // at sync time.
        future.getJSONObject("engagementPayload").put("ruleEngineVersion", "0.2");
        sync(expiring, ios, future);
        assertFalse(stored.getJSONObject("metaData").has("future"));
        // The IOS platform criterion already keeps its engagement out of the CUSTOM triggers at
        // sync time.
        assertFalse(stored.getJSONObject("triggers").getJSONObject("CUSTOM").has("ios"));

        assertNull(evaluator.selectEngagement(custom("go", null), stored, "s", false)); // throttled
        // Arrival is moved 61,000 ms back, past the ttl of 60, so the next selection treats
        // expiring as out of date, returns null and drops its trigger.
        stored.getJSONObject("metaData").getJSONObject("expiring").put("arrivalTime", System.currentTimeMillis() - 61_000);
        assertNull(evaluator.selectEngagement(custom("go", null), stored, "s", true));
        assertFalse(stored.getJSONObject("triggers").getJSONObject("CUSTOM").has("expiring"));
    }

    @Test
    public void onceIsKeptBackByAnyViewOncePerSessionOnlyInThatSessionAndOtherScopesNot() throws Exception {
        JSONObject unscoped = engagement("unscoped", "ONCE", customRule("d", ""));
        unscoped.getJSONObject("engagementPayload").remove("qualificationScope");
        sync(engagement("once", "ONCE", customRule("a", "")), engagement("session", "ONCE_PER_SESSION", customRule("b", "")),
                engagement("always", "ALWAYS", customRule("c", "")), unscoped);
        // History maps an engagement id to a session id and then to a list of views; here each
        // engagement has one view in session s1.
        stored.put("history", new JSONObject("{\"once\":{\"s1\":[1]},\"session\":{\"s1\":[1]},\"always\":{\"s1\":[1]},\"unscoped\":{\"s1\":[1]}}"));
        // ONCE is blocked by a view in any session, so it stays blocked even in s2.
        assertNull(evaluator.selectEngagement(custom("a", null), stored, "s2", true));
        // ONCE_PER_SESSION is blocked in s1, where it was seen, but it is selected in s2.
        assertNull(evaluator.selectEngagement(custom("b", null), stored, "s1", true));
        assertEquals("session", evaluator.selectEngagement(custom("b", null), stored, "s2", true));
        // ALWAYS and the engagement without a scope both ignore the view recorded in s1.
        assertEquals("always", evaluator.selectEngagement(custom("c", null), stored, "s1", true));
        assertEquals("unscoped", evaluator.selectEngagement(custom("d", null), stored, "s1", true));
    }

    @Test
    public void syncAppliesUpdatedAndRemovedEngagements() throws Exception {
        sync(engagement("kept", "ONCE", customRule("a", "")), engagement("dropped", "ONCE", customRule("b", "")));
        long arrival = stored.getJSONObject("metaData").getJSONObject("kept").getLong("arrivalTime");
        // The second sync replaces the rule set of kept with one for c and removes dropped by its
        // id.
        evaluator.syncRules(logger, new JSONArray().put(engagement("kept", "ONCE", customRule("c", ""))), stored, new JSONArray().put("dropped"));
        // The first remaining metaData key is kept.
        assertEquals(java.util.List.of("kept"), java.util.List.of(stored.getJSONObject("metaData").names().getString(0)));
        // An update keeps the original arrivalTime instead of resetting it.
        assertEquals(arrival, stored.getJSONObject("metaData").getJSONObject("kept").getLong("arrivalTime"));
        assertNull(evaluator.selectEngagement(custom("a", null), stored, "s", true));
        assertNull(evaluator.selectEngagement(custom("b", null), stored, "s", true));
        assertEquals("kept", evaluator.selectEngagement(custom("c", null), stored, "s", true));
    }

    @Test
    public void stringOperators() throws Exception {
        // Each row holds an operator, an input and the expected result against the list [abc, ab].
        // Positive operators need one listed value to match and negated ones need none to. So
        // isNot fails on abc, and notContains fails on xxabxx because it contains ab.
        String[][] cases = {{"is", "abc", "true"}, {"in", "xyz", "false"}, {"isNot", "abc", "false"},
                {"contains", "xxabxx", "true"}, {"notContains", "xxabxx", "false"}, {"startsWith", "abz", "true"},
                {"notStartsWith", "zab", "true"}, {"endsWith", "zzab", "true"}, {"notEndsWith", "zzab", "false"}};
        for (String[] c : cases) {
            JSONObject criteria = rule("{\"type\":\"string\",\"operator\":\"" + c[0] + "\",\"value\":[\"abc\",\"ab\"]}");
            assertEquals(c[0], Boolean.parseBoolean(c[2]), evaluator.matchCondition(criteria, c[1]));
        }
        assertTrue(evaluator.matchCondition(rule("{\"type\":\"string\",\"operator\":\"isEmpty\"}"), ""));
        assertTrue(evaluator.matchCondition(rule("{\"type\":\"string\",\"operator\":\"isNotEmpty\"}"), "a"));
        // The number 1 does not match the string 1, so a string rule does not coerce a number
        // input.
        assertFalse(evaluator.matchCondition(rule("{\"type\":\"string\",\"operator\":\"is\",\"value\":[\"1\"]}"), 1));
        assertFalse(evaluator.matchCondition(rule("{\"type\":\"unknown\",\"operator\":\"is\",\"value\":[\"a\"]}"), "a"));
    }

    @Test
    public void booleanAndNumberOperators() throws Exception {
        // A boolean rule accepts its value as the string true or as a JSON boolean, and it matches
        // without an operator key.
        assertTrue(evaluator.matchCondition(rule("{\"type\":\"boolean\",\"value\":\"true\"}"), true));
        assertFalse(evaluator.matchCondition(rule("{\"type\":\"boolean\",\"value\":true}"), false));
        assertTrue(evaluator.matchCondition(rule("{\"type\":\"number\",\"operator\":\"equals\",\"value\":3}"), 3));
        assertTrue(evaluator.matchCondition(rule("{\"type\":\"number\",\"operator\":\"notEquals\",\"value\":3}"), 4));
        assertTrue(evaluator.matchCondition(rule("{\"type\":\"number\",\"operator\":\"smallerThan\",\"value\":3}"), 2));
        assertFalse(evaluator.matchCondition(rule("{\"type\":\"number\",\"operator\":\"greaterThan\",\"value\":3}"), 3));
        // A Long 3 does not equal the rule's 3, so the result depends on the boxed type of the
        // input as well as its value.
        assertFalse(evaluator.matchCondition(rule("{\"type\":\"number\",\"operator\":\"equals\",\"value\":3}"), 3L));
    }

    @Test
    public void datetimeOperators() throws Exception {
        // One day is 86,400,000 ms, and the relative operators count days back from now.
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        // Absolute operators read the rule values as epoch milliseconds; the input may be a long
        // or, as in the after case, a string in the DateUtils.Formatter format.
        assertTrue(evaluator.matchCondition(rule("{\"type\":\"datetime\",\"operator\":\"on\",\"value\":[1000]}"), 1000L));
        assertTrue(evaluator.matchCondition(rule("{\"type\":\"datetime\",\"operator\":\"before\",\"value\":[2000]}"), 1000L));
        assertTrue(evaluator.matchCondition(rule("{\"type\":\"datetime\",\"operator\":\"after\",\"value\":[1000]}"),
                DateUtils.Formatter.format(new Date(2000))));
        // between [1000, 2000] excludes its upper end, so 2000 fails.
        assertFalse(evaluator.matchCondition(rule("{\"type\":\"datetime\",\"operator\":\"between\",\"value\":[1000,2000]}"), 2000L));
        assertTrue(evaluator.matchCondition(rule("{\"type\":\"datetime\",\"operator\":\"lessThan\",\"value\":[7]}"), now - 6 * day));
        assertTrue(evaluator.matchCondition(rule("{\"type\":\"datetime\",\"operator\":\"moreThan\",\"value\":[7]}"), now - 8 * day));
        // A time 1.5 days back counts as exactly 1 day.
        assertTrue(evaluator.matchCondition(rule("{\"type\":\"datetime\",\"operator\":\"exactly\",\"value\":[1]}"), now - day - day / 2));
        // An unparseable date string gives false rather than an exception.
        assertFalse(evaluator.matchCondition(rule("{\"type\":\"datetime\",\"operator\":\"on\",\"value\":[1000]}"), "not a date"));
    }

    @Test
    public void oneMatchingOrConditionIsEnough() throws Exception {
        // a must equal 1, and b, marked or, must equal 2.
        JSONArray criteria = new JSONArray("[{\"id\":\"a\",\"type\":\"number\",\"operator\":\"equals\",\"value\":1},"
                + "{\"id\":\"b\",\"type\":\"number\",\"operator\":\"equals\",\"value\":2,\"condition\":\"or\"}]");
        // A match on b is enough by itself, whether a matches or not, while a match on a alone,
        // with b failing, gives false.
        assertTrue(evaluator.matchAll(criteria, Map.of("a", 9, "b", 2)));
        assertTrue(evaluator.matchAll(criteria, Map.of("a", 1, "b", 2)));
        assertFalse(evaluator.matchAll(criteria, Map.of("a", 1, "b", 9)));
        // An empty criteria list matches, here against an empty map.
        assertTrue(evaluator.matchAll(new JSONArray(), Collections.<String, Object>emptyMap()));
    }
}
