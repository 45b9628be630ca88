/*
 * Runs OQL through ORMScriptBindings and CachedORMScriptBindings as platform users. It checks the
 * SQL checker, per-user data filters and field permissions, the config switch that turns the
 * checks off, and the per-trace query cache. Every test loads the shared schema and data, then
 * acts as user 2001, whose grants allow t_sale. Tests that add config records or t_sale rows
 * delete them in finally, so later tests see the loaded data.
 */
package kd.ai.mindstack.script.adapter.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.mindstack.script.adapter.TestPlatform;
import kd.ai.mindstack.script.adapter.algo.ScriptDataSet;
import kd.ai.mindstack.script.adapter.algo.ScriptRow;
import kd.bos.context.RequestContext;
import kd.bos.db.PlatformDatabase;

class ScriptORMTest {

    /**
     * Empty parameter array, for queries that have no ? placeholders.
     */
    private static final Object[] NONE = new Object[0];

    @BeforeEach
    void asGrantedUser() throws Exception {
        TestPlatform.load();
        RequestContext.set(new RequestContext(2001L));
    }

    private static List<Integer> ids(ScriptDataSet dataSet) {
        List<Integer> ids = new ArrayList<>();
        for (ScriptRow row : dataSet.toList()) {
            ids.add(row.getInt("id"));
        }
        return ids;
    }

    @Test
    void grantedUserGetsOnlyTheRowsItsDataFilterAllows() {
        // User 2001 sees ids 3 and 1, in descending order; user 2002 gets an empty result rather
        // than an exception.
        assertEquals(List.of(3, 1), ids(ORMScriptBindings.create()
                .query("select id, customer from t_sale where amount > ? order by id desc", new Object[]{50})));
        RequestContext.set(new RequestContext(2002L));
        assertEquals(List.of(), ids(ORMScriptBindings.create().query("select id from t_sale", NONE)));
    }

    @Test
    void everyCheckerRuleRefuses() {
        Object[] one = {0};
        // Each entry holds the query, its parameters and a fragment the SecurityException message
        // must contain. A parameter given with no WHERE, HAVING or ON is refused, while a query
        // with no parameters needs none. cost is refused however it is reached: by name as written
        // (COST keeps its case in the message), inside an aggregate or function, after distinct,
        // and under an alias with or without as, across newlines and tabs.
        Object[][] refused = {
            {"select id from t_sale where customer = 'Acme' and id > ?", one, "string literals"},
            {"select id from t_sale where id > ? -- x", one, "'--'"},
            {"select id /* x */ from t_sale where id > ?", one, "'/*'"},
            {"select id from t_sale where id > ? union select id from t_other", one, "UNION"},
            {"select * from t_sale", NONE, "SELECT *"},
            {"select id from t_sale where id > ? and id < ?", one, "number of ? placeholders (2)"},
            {"select id from t_sale where 1 = 1 and id > ?", one, "bare numeric comparison"},
            {"select id from t_sale where id > 0", NONE, "must use ? placeholders"},
            {"select id from t_sale", one, "no WHERE/HAVING/ON clause"},
            {"select id from t_secret", NONE, "Unknown entity"},
            {"select id from t_other", NONE, "No permission to query entity"},
            {"select id, COST from t_sale", NONE, "No permission to read fields: [COST]"},
            {"select max(cost) from t_sale", NONE, "No permission to read fields: [cost]"},
            {"select concat(customer, cost) from t_sale", NONE, "No permission to read fields: [cost]"},
            {"select distinct cost from t_sale", NONE, "No permission to read fields: [cost]"},
            {"select cost c from t_sale", NONE, "No permission to read fields: [cost]"},
            {"select id,\ncost\tas c from t_sale", NONE, "No permission to read fields: [cost]"},
        };
        for (Object[] query : refused) {
            SecurityException e = assertThrows(SecurityException.class,
                    () -> ORMScriptBindings.create().query((String) query[0], (Object[]) query[1]), (String) query[0]);
            // contains, not equals, so a message may carry more text around the fragment.
            assertTrue(e.getMessage().contains((String) query[2]), e.getMessage());
        }
    }

    @Test
    void switchRecordTurnsChecksOffByValueOrTagAndTheNewestWins() throws Exception {
        // The query breaks both the literal rule and the cost field permission, so it runs only
        // while the checks are off.
        String literal = "select id, cost from t_sale where customer = 'Acme'";
        try {
            // A record with only id, name and value set, the value TRUE in upper case, turns the
            // checks off; the Acme rows are 1 and 3.
            PlatformDatabase.runScript("insert into gai_n2a_param_config (id, name, value) values (1, 'scriptorm.security.disabled', 'TRUE')");
            assertEquals(List.of(1, 3), ids(ORMScriptBindings.create().query(literal, NONE)));

            // Under the switch, removeCache finds the entry that query made.
            CachedScriptORM cached = CachedORMScriptBindings.create("switch");
            assertEquals(2, cached.query(literal, NONE).toList().size());
            // Row 4 is another Acme row, so a fresh query finds three rows where the cached one
            // had two.
            PlatformDatabase.runScript("insert into t_sale values (4, 'west', 'Acme', 1.00, 1.00)");
            cached.removeCache(literal, NONE);
            assertEquals(3, cached.query(literal, NONE).toList().size());

            // A second record under the same name still leaves the checks off.
            PlatformDatabase.runScript("insert into gai_n2a_param_config values (2, 'scriptorm.security.disabled', null, null, 'false', 'true', 1)");
            assertEquals(3, ORMScriptBindings.create().query(literal, NONE).toList().size());

            // The third, newest record brings the refusal back, so the newest record decides. The
            // new trace switch2 holds no cached result and is refused too.
            PlatformDatabase.runScript("insert into gai_n2a_param_config values (3, 'scriptorm.security.disabled', null, null, 'true', 'no', 1)");
            assertThrows(SecurityException.class, () -> ORMScriptBindings.create().query(literal, NONE));
            assertThrows(SecurityException.class, () -> CachedORMScriptBindings.create("switch2").query(literal, NONE));
        } finally {
            // Removing every config record turns the checks back on for the other tests.
            PlatformDatabase.runScript("delete from gai_n2a_param_config; delete from t_sale where id = 4");
        }
    }

    @Test
    void configValueFallsBackToTheDefaultOnlyWithoutARecord() throws Exception {
        // Without a record the given default comes back, and the one-argument form defaults to an
        // empty string.
        assertEquals("none", GaiParamConfigService.getConfigValue("no.such.name", "none"));
        assertEquals("", GaiParamConfigService.getConfigValue("no.such.name"));
        try {
            // With a record its value is returned, not the default.
            PlatformDatabase.runScript("insert into gai_n2a_param_config values (5, 'some.name', null, null, 'v', '', 1)");
            assertEquals("v", GaiParamConfigService.getConfigValue("some.name", "none"));
        } finally {
            PlatformDatabase.runScript("delete from gai_n2a_param_config");
        }
    }

    @Test
    void cachedQueryRepeatsWithinItsTraceUntilRemovedOrCleared() throws Exception {
        String oql = "select id, amount from t_sale where id > ?";
        Object[] params = {0};
        // Cached results are kept per trace name, so trace-a and trace-b share no entry.
        CachedScriptORM trace = CachedORMScriptBindings.create("trace-a");
        try {
            assertEquals(List.of(1, 3), ids(trace.query(oql, params)));
            PlatformDatabase.runScript("insert into t_sale values (5, 'east', 'New', 1.00, 1.00)");
            // Row 5 is not seen because trace-a answers from its cache; trace-b, next, queries
            // fresh and sees it.
            assertEquals(List.of(1, 3), ids(trace.query(oql, params)));
            assertEquals(List.of(1, 3, 5), ids(CachedORMScriptBindings.create("trace-b").query(oql, params, 60_000L)));

            trace.removeCache(oql, params);
            // removeCache drops this query's entry, so the next query reads the table again.
            assertEquals(List.of(1, 3, 5), ids(trace.query(oql, params, 3_600_000L)));

            PlatformDatabase.runScript("delete from t_sale where id = 5");
            // The deleted row 5 still appears because the entry made just before is served.
            // clearAllCache empties the trace, so the table is read again.
            assertEquals(List.of(1, 3, 5), ids(trace.query(oql, params)));
            trace.clearAllCache();
            assertEquals(List.of(1, 3), ids(trace.query(oql, params)));

            // Timeouts are in milliseconds and accepted from 60000 to 3600000 inclusive, one
            // minute to one hour, as the calls above with both ends show. The check applies even
            // when the trace already holds an entry for the query.
            assertThrows(SecurityException.class, () -> trace.query(oql, params, 59_999L));
            assertThrows(SecurityException.class, () -> trace.query(oql, params, 3_600_001L));
        } finally {
            PlatformDatabase.runScript("delete from t_sale where id = 5");
        }
    }
}
