/*
 * Stand-in for the platform's Algo hash table: a dataset's rows keyed on one of its fields, for
 * hash joins.
 */
package kd.bos.algo;

public final class HashTable {

    final DataSet source;
    final String keyField;

    HashTable(DataSet source, String keyField) {
        this.source = source;
        this.keyField = keyField;
    }
}
