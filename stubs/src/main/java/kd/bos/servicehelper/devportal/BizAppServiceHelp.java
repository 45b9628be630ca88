/*
 * Stand-in for the platform's app service: an app's id from its number, in the stand-in's table
 * t_meta_app.
 */
package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.db.PlatformDatabase;

public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    public static String getAppIdByAppNumber(String appNumber) {
        List<Object[]> rows = PlatformDatabase.query("select id from t_meta_app where number = ?", List.of(appNumber));
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }
}
