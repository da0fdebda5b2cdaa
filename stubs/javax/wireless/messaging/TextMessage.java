/*
 * Stand-in for WMA (JSR 120/205) javax.wireless.messaging.TextMessage, which the emulator lacks.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
