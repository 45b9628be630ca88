/*
 * Stand-in for the platform's metadata service: an entity is known when the stand-in's table
 * t_meta_entity holds it.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.db.PlatformDatabase;
import kd.bos.entity.MainEntityType;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        List<Object[]> rows = PlatformDatabase.query("select number, app from t_meta_entity where lower(number) = lower(?)",
                List.of(entityName));
        return rows.isEmpty() ? null : new MainEntityType((String) rows.get(0)[0], (String) rows.get(0)[1]);
    }
}
