/*
 * TOUCH is the only kind, and SessionStorage writes it as the type "touch".
 */
package pro.userx;

public enum EventType {
    TOUCH
}
