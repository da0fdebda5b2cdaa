/*
 * Stand-in for WMA (JSR 120/205) javax.wireless.messaging.Message, which the emulator lacks.
 */
package javax.wireless.messaging;

public interface Message {
}
