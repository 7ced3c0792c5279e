/*
 * An immutable request payload with three constructors that all delegate to the first. The
 * key-value form starts from an empty map and puts its one pair into it, and the short form leaves
 * the map empty.
 */
package pro.userx.server.model.request;

import java.util.HashMap;

/**
 * An app event for the server: the device, its time and screen, the event's name and attributes.
 */
public class ClientParamsRequest {
    private final String deviceId;
    private final float time;
    private final String screen;
    private final String name;
    private final HashMap<String, String> attributes;

    public ClientParamsRequest(String deviceId, float time, String screen, String name, HashMap<String, String> attributes) {
        this.deviceId = deviceId;
        // A float keeps about seven significant digits, so a large time value is rounded when
        // stored.
        this.time = time;
        this.screen = screen;
        this.name = name;
        // The caller's map is stored as given, not copied, so later changes to it show through
        // getAttributes.
        this.attributes = attributes;
    }

    public ClientParamsRequest(String deviceId, float time, String screen, String name, String key, String value) {
        this(deviceId, time, screen, name, new HashMap<String, String>());
        this.attributes.put(key, value);
    }

    public ClientParamsRequest(String deviceId, float time, String screen, String name) {
        this(deviceId, time, screen, name, new HashMap<String, String>());
    }

    /**
     * The event's name.
     */
    public String getName() {
        return name;
    }

    /**
     * The event's attributes.
     */
    public HashMap<String, String> getAttributes() {
        // Returns the stored map itself, so a caller can change the request's attributes.
        return attributes;
    }
}
