/*
 * Stand-in for WMA 2.0 (JSR 205) javax.wireless.messaging.MultipartMessage, which the emulator lacks.
 * Only probed for (SmsSupport).
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {
}
