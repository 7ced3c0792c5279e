/*
 * An immutable carrier for an event's type, touch position, hit view and action time.
 * SessionStorage.addEvent dereferences all four parts, so none of them may be null there, and it
 * writes the lowercased type name as the entry type.
 */
package pro.userx;

import core.TouchData;
import core.TouchInfo;
import core.TouchTarget;

/**
 * One event waiting in SdkCore's queue for the EventProcessor.
 */
public class Event {
    private final EventType type;
    private final TouchData touchData;
    private final TouchTarget touchTarget;
    private final TouchInfo touchInfo;

    public Event(EventType type, TouchData touchData, TouchTarget touchTarget, TouchInfo touchInfo) {
        this.type = type;
        this.touchData = touchData;
        this.touchTarget = touchTarget;
        this.touchInfo = touchInfo;
    }

    public EventType getType() {
        return type;
    }

    public TouchData getTouchData() {
        return touchData;
    }

    public TouchTarget getTouchTarget() {
        return touchTarget;
    }

    public TouchInfo getTouchInfo() {
        return touchInfo;
    }
}
