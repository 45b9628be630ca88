/*
 * Exercises ScriptDataSet with its rows, metas, joins and group-bys against two tables. algo_item
 * has three rows: (1, a, bolt, qty 5, price 1.50), (2, a, nut, 1, 0.50) and (3, b, gear, 2, 7.00).
 * algo_tag tags item 1 with x and y and item 2 with z, and holds a w whose item matches none. Most
 * checks render the result rows through their toString and compare one string, so field order and
 * value formatting are part of what is tested.
 */
package kd.ai.mindstack.script.adapter.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.mindstack.script.adapter.TestPlatform;
import kd.ai.mindstack.script.host.ScriptHost;
import kd.bos.orm.ORM;

class ScriptDataSetTest {

    @BeforeAll
    static void load() throws Exception {
        TestPlatform.load();
    }

    /**
     * Queries under the key "test" with no parameters, so each call gives a fresh, unread
     * ScriptDataSet.
     */
    private static ScriptDataSet query(String sql) {
        return new ScriptDataSet(ORM.create().queryDataSet("test", sql, null));
    }

    private static ScriptDataSet items() {
        return query("select id, grp, name, qty, price from algo_item");
    }

    /**
     * Reads every row, which uses the dataset up, and joins the row strings with single spaces; an
     * empty dataset gives an empty string.
     */
    private static String rows(ScriptDataSet dataSet) {
        List<String> rows = new ArrayList<>();
        for (ScriptRow row : dataSet.toList()) {
            rows.add(row.toString());
        }
        return String.join(" ", rows);
    }

    @Test
    void transformsBuildNewDataSets() {
        assertEquals("Row(id=1, name=bolt)", rows(items().where("qty > 2").select("id", "name")));
        assertEquals("Row(id=3, grp=b)", rows(items().select("id, grp").filter("grp = 'b'")));
        // The leading true asks for distinct values, so the three grp values a, a, b shrink to
        // two.
        assertEquals("Row(grp=a) Row(grp=b)", rows(items().select(true, "grp").orderBy("grp")));
        // qty desc orders ids 1, 3, 2 (qty 5, 2, 1), and top(2) keeps the first two.
        assertEquals("Row(id=1) Row(id=3)", rows(items().orderBy("qty desc").top(2).select("id")));
        // grp desc then id gives 3, 1, 2; limit(1, 2) skips one row and keeps two, leaving 1 and
        // 2.
        assertEquals("Row(id=1) Row(id=2)", rows(items().orderByFromList(List.of("grp desc", "id")).limit(1, 2).select("id")));
        // count with false counts every row of the already distinct set: a and b.
        assertEquals(2, items().select("grp").distinct().count("grp", false));
        // The first row is item 1, so qty 5 doubles to 10.
        assertEquals(10, items().addField("qty * 2", "double_qty").first().getInt("double_qty"));
        // Field names match without regard to case, so "QTY" removes qty.
        assertEquals("[id, grp]", Arrays.toString(items().removeFields("price", "QTY").removeField("name").getMeta().getFieldNames()));

        ScriptDataSet read = items();
        // The copy must be taken before the read: once toList has read this dataset it reports
        // empty, but the copy still yields all three rows.
        ScriptDataSet copy = read.copy();
        assertEquals(3, read.toList().size());
        assertTrue(read.isEmpty());
        assertEquals(3, copy.toList().size());
        assertFalse(items().isEmpty());
        assertTrue(items().where("qty > 100").isEmpty());
    }

    @Test
    void joinsKeepRowsByKind() {
        ScriptDataSet tags = query("select item_id, tag from algo_tag");
        // select with two arrays takes left fields, then right fields; item 3 has no tag and drops
        // out of the inner join.
        assertEquals("Row(id=1, tag=x) Row(id=1, tag=y) Row(id=2, tag=z)", rows(items().innerJoin(tags).on("id", "item_id")
                .select(new String[]{"id"}, new String[]{"tag"}).finish().orderBy("id", "tag")));
        // The left join keeps gear with a null tag.
        assertEquals("Row(name=bolt, tag=x) Row(name=bolt, tag=y) Row(name=gear, tag=null) Row(name=nut, tag=z)",
                rows(items().leftJoin(tags).on("id", "item_id").select("name", "tag").finish().orderBy("name", "tag")));
        // The right join keeps w with a null id, and null sorts ahead here only because ordering
        // is by tag.
        assertEquals("Row(id=null, tag=w) Row(id=1, tag=x) Row(id=1, tag=y) Row(id=2, tag=z)",
                rows(items().rightJoin(tags).on("id", "item_id").select("id", "tag").finish().orderBy("tag")));
        // The full join has five rows: the three matches, plus gear and w unmatched.
        assertEquals(5, items().fullJoin(tags).on("id", "item_id").finish().toList().size());
    }

    @Test
    void hashJoinsAddTableFieldsAndKeepUnmatchedRowsOnlyWhenAsked() {
        // The table is keyed by item, the renamed id, and the join matches it against the left
        // field named in hashJoin.
        ScriptHashTable names = query("select id as item, upper(name) as upper_name from algo_item").toHashTable("item");
        ScriptHashTable tags = ScriptHashTable.fromDataSet(
                query("select item_id, max(tag) as tag from algo_tag group by item_id"), "item_id");
        String[] tag = {"tag"};
        // A plain hashJoin drops left rows with no key in the table, so item 3 is missing.
        assertEquals("Row(id=1, tag=y) Row(id=2, tag=z)",
                rows(items().select("id").hashJoin(tags, "id", tag).finish().orderBy("id")));
        ScriptHashJoinDataSet joined = items().hashJoin(names, "id", new String[]{"upper_name"});
        assertEquals("Row(id=1, upper_name=BOLT, tag=y) Row(id=2, upper_name=NUT, tag=z) Row(id=3, upper_name=GEAR, tag=null)",
                rows(joined.addHashTable(tags, "id", tag, true).selectLeftFields(new String[]{"id"}).finish().orderBy("id")));
        // With false, or with the three-argument addHashTable, the unmatched item 3 is dropped
        // again; an empty field array still joins on the key but adds no field.
        assertEquals(2, items().hashJoin(names, "id", new String[]{"upper_name"}).addHashTable(tags, "id", tag, false).finish().toList().size());
        assertEquals(2, items().hashJoin(names, "id", new String[0]).addHashTable(tags, "id", tag).finish().toList().size());
    }

    @Test
    void groupByAggregatesPerGroupOrOverAllRows() {
        // Each aggregate is named by its second argument, or else by its field, and count() takes
        // the name count. Group a sums qty 5 + 1 = 6 and averages price (1.50 + 0.50) / 2 = 1.00.
        assertEquals("Row(grp=a, qty=6, avg_price=1.00, max_qty=5, price=0.50, count=2, name=2, names=bolt|nut) "
                        + "Row(grp=b, qty=2, avg_price=7.00, max_qty=2, price=7.00, count=1, name=1, names=gear)",
                rows(items().groupBy(new String[]{"grp"}).sum("qty").avg("price", "avg_price").max("qty", "max_qty")
                        .min("price").count().countDistinct(new String[]{"name"}).groupConcat("name", "names", "|")
                        .finish().orderBy("grp")));
        // An empty key list aggregates all three rows into one: total 8 and average price (1.50 +
        // 0.50 + 7.00) / 3 = 3.00. groupConcat without a separator joins with commas.
        assertEquals("Row(total=8, price=3.00, qty=1, top=7.00, n=3, groups=2, grp=a,a,b, g=a,a,b)",
                rows(items().groupByFromList(List.of()).sum("qty", "total").avg("price").min("qty", "qty")
                        .max("price", "top").count("n").countDistinct(new String[]{"grp"}, "groups")
                        .groupConcat("grp").groupConcat("grp", "g").finish()));
        assertEquals(2, items().groupByFromList(List.of("grp")).count().finish().toList().size());
        // With no keys a group-by gives one row even when where left no rows.
        assertEquals(1, items().where("id > 100").groupBy().count().finish().toList().size());
    }

    @Test
    void terminalsReadOrCountRows() {
        assertNull(items().where("id > 100").first());
        assertEquals(3, items().toList().size());
        // true counts distinct grp values (a, b); false counts every row.
        assertEquals(2, items().count("grp", true));
        assertEquals(3, items().count("grp", false));
    }

    @Test
    void forEachCallsAJavaScriptFunctionOnceARowAndRefusesAnythingElse(@TempDir Path dir) throws Exception {
        // qty > 1 keeps bolt and gear. forEach given a string throws, and the script catches the
        // message, so the run returns both results in one string.
        Path script = Files.writeString(dir.resolve("forEach.js"), String.join("\n",
                "var seen = [];",
                "ORM.create().query('select id, name from algo_item where qty > ? order by id', [1])",
                "    .forEach(function (row) { seen.push(row.getString('name')); });",
                "var refused = '';",
                "try { ORM.create().query('select id from algo_item', []).forEach('no'); } catch (e) { refused = e.message; }",
                "seen.join(',') + ';' + refused"));
        assertEquals("bolt,gear;Callback must be a JavaScript function", String.valueOf(ScriptHost.run(4001, List.of(), script)));
    }

    @Test
    void rowGettersReadByIndexAndNameWithDefaults() {
        // Getters work by zero-based index or by a name matched without regard to case.
        ScriptRow row = query("select id, name, qty, price, active, made, made_at from algo_item where id = 1").first();
        assertEquals(1, row.getInt(0));
        assertEquals(1L, row.getLong("ID"));
        assertEquals("bolt", row.getString(1));
        assertEquals(5.0, row.getDouble("qty"));
        // BigDecimal equality includes the scale, so this proves the value keeps 1.50 and is not
        // 1.5.
        assertEquals(new BigDecimal("1.50"), row.getBigDecimal(3));
        assertTrue(row.getBoolean("active"));
        assertEquals(Date.valueOf("2026-01-02"), row.getDate(5));
        assertEquals(Timestamp.valueOf("2026-01-02 03:04:05"), row.getTimestamp("made_at"));
        assertTrue(row.toString().startsWith("Row(id=1, name=bolt, qty=5, price=1.50, active=true"), row.toString());

        // A missing field reads as null for objects, 0 for numbers and false for booleans, and
        // counts as null.
        assertNull(row.get("nosuch"));
        assertNull(row.getString("nosuch"));
        assertEquals(0, row.getInt("nosuch") + row.getLong("nosuch") + row.getDouble("nosuch"));
        assertNull(row.getBigDecimal("nosuch"));
        assertFalse(row.getBoolean("nosuch"));
        assertNull(row.getDate("nosuch"));
        assertNull(row.getTimestamp("nosuch"));
        assertTrue(row.isNull("nosuch"));
        assertFalse(row.isNull("made"));

        // Item 2 holds nulls in made and made_at, and a null int reads as 0.
        ScriptRow empty = query("select made, made_at, cast(null as int) as n from algo_item where id = 2").first();
        assertTrue(empty.isNull(0) && empty.isNull("made_at"));
        assertEquals(0, empty.getInt("n"));
        assertEquals("string", row.getMeta().getField("NAME").getDataTypeName());
        assertNull(row.getMeta().getField("nosuch"));
        assertEquals(2, row.getMeta().indexOf("qty"));
    }

    @Test
    void scriptBuiltMetaMapsTypeAliases() {
        // Type names are matched after trimming and without regard to case: datetime maps to
        // timestamp, while null and char map to string.
        ScriptRowMeta meta = new ScriptRowMeta(new ScriptField("a", "INT"), new ScriptField("b", " Bool "),
                new ScriptField("c", "datetime"), new ScriptField("d", null), new ScriptField("e", "char"));
        assertEquals("RowMeta[a:integer, b:boolean, c:timestamp, d:string, e:string]", meta.toString());
        // getDataTypeName keeps the name as given, spaces and case included, while toString shows
        // the mapped type.
        assertEquals(" Bool ", meta.getField("B").getDataTypeName());
        assertEquals("x:bigdecimal", new ScriptRowMeta(List.of(new ScriptField("x", "decimal"))).getField(0).toString());
    }
}
