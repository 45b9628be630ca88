/*
 * Stand-in for the platform's entity metadata: an entity's number and the app it belongs to, as
 * the app's number.
 */
package kd.bos.entity;

public final class MainEntityType {

    private final String name;
    private final String appId;

    public MainEntityType(String name, String appId) {
        this.name = name;
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public String getAppId() {
        return appId;
    }
}
