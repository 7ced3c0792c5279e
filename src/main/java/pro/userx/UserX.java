package pro.userx;

import java.util.HashMap;

import core.SdkCore;

/**
 * The SDK's static facade for the app.
 */
public class UserX {

    private UserX() {
    }

    public static void addEvent(String name, HashMap<String, String> attributes) {
        SdkCore.getApi().addEventWithAttributes(name, attributes);
    }
}
