package unnamed;

/**
 * The browser as other modules reach it.
 */
public interface WebInterface {
    public String resolve(String base, String link);

    public void removeResource(String url);

    public void applyImageQuality(SettingItem setting);
}
