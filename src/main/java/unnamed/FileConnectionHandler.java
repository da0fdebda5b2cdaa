package unnamed;

/** The FileHandler that FileSupport loads once javax.microedition.io.file.FileConnection is present. */
public final class FileConnectionHandler implements FileHandler {
}
