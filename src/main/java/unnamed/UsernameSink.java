/*
 * Receives a username, as ResetPasswordScreen does to prefill its form.
 */
package unnamed;

public interface UsernameSink {
    public void setUsername(String username);
}
