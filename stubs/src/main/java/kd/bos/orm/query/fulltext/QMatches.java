/*
 * Stand-in for the platform's full-text matches. A filter on the match slot property carries, as
 * its value, the properties and the values to match, encoded as "p1,p2:v1,v2". On the multi-value
 * slot, every word of a value must match.
 */
package kd.bos.orm.query.fulltext;

public final class QMatches {

    public static final String MATCH_SOLT = "$match";
    public static final String MULTI_VALUE_MATCH_SOLT = "$match_multi";

    private QMatches() {
    }

    public static boolean _isMatchSolt(String property) {
        return MATCH_SOLT.equals(property) || MULTI_VALUE_MATCH_SOLT.equals(property);
    }

    public static boolean __isMultiValueMatchSolt(String property) {
        return MULTI_VALUE_MATCH_SOLT.equals(property);
    }

    public static Match __decode(String encoded) {
        int colon = encoded.indexOf(':');
        return new Match(encoded.substring(colon + 1).split(","), encoded.substring(0, colon).split(","));
    }

    public static String[] splitMultiValue(String value) {
        return value.trim().split("\\s+");
    }

    public static final class Match {

        private final String[] values;
        private final String[] properties;

        public Match(String[] values, String[] properties) {
            this.values = values;
            this.properties = properties;
        }

        public String[] getValues() {
            return values;
        }

        public String[] getProperties() {
            return properties;
        }
    }
}
