package unnamed;

/** File access through the phone's file API (JSR 75 FileConnection). */
public interface FileHandler {
}
