/*
 * Screen for resetting a password, with a username field and a new-password field. Only one
 * instance is live, and it is registered in the app state and in AppState.resetScreen until
 * releaseInstance clears them. OK checks both fields and then runs run on a new thread, which
 * sends "username,resetPwd=password" through sendAuthRequest in mode 1. accepts checks a username
 * through the same method in mode 0. sendAuthRequest makes a GET request to the URL in the "PA"
 * app property and reads the result from the response body. Failures are shown as alerts that
 * block the calling thread until they are dismissed.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

public final class ResetPasswordScreen extends ItemListScreen implements ScreenOwner, StringPredicate, UsernameSink, Runnable {
    // Singleton instance:
    public static ResetPasswordScreen instance;
    private TextInput usernameField;
    private TextInput newPasswordField;
    /**
     * Read from the "PA_SHOW" property; "1" appends the raw response or the code to failure
     * messages.
     */
    private static boolean debugEnabled = false;

    /**
     * The constructor also sets instance and the shared registries, so creating the screen
     * directly still registers it.
     */
    public ResetPasswordScreen() {
        instance = this;
        MORANGE.instance.state.currentScreen = this;
        AppState.resetScreen = this;
        this.setTitle(Strings.get("Reset Password"));
        this.usernameField = new TextInput(this, Strings.get("Username"), null, null, 32, TextField.NON_PREDICTIVE | TextField.EMAILADDR, false, -1);
        this.newPasswordField = new TextInput(this, Strings.get("New Password"), null, null, 16, TextField.NON_PREDICTIVE | TextField.PASSWORD, false, -1);
        this.addItem(this.usernameField);
        this.addItem(this.newPasswordField);
        this.buildDefaultItems();
        debugEnabled = MORANGE.instance.getProperty("PA_SHOW", "0").equals("1");
    }

    public synchronized static ResetPasswordScreen getInstance() {
        if (instance == null) {
            new ResetPasswordScreen();
        }
        return instance;
    }

    /**
     * Clears each registry only if it still points to this instance, so a newer screen is not
     * unregistered. Returns the old instance, or null if none.
     */
    public static ScreenOwner releaseInstance() {
        if (MORANGE.instance.state.currentScreen == instance) {
            MORANGE.instance.state.currentScreen = null;
        }
        if (AppState.resetScreen == instance) {
            AppState.resetScreen = null;
        }
        ResetPasswordScreen old = instance;
        instance = null;
        return old;
    }

    public final void onExit() {
        super.exitWithoutReset();
    }

    @Override
	public final void setUsername(String username) {
        this.usernameField.setText(username);
        this.newPasswordField.setText("");
        this.selectItem(this.usernameField);
        this.show();
    }

    /**
     * Returns the trimmed text between the first "<resultCode>" and the "</resultCode>" after it.
     * For example, "<a><resultCode> 1020 </resultCode>" gives "1020". Returns null if the response
     * is empty or either tag is missing.
     */
    private static String extractResultCode(String response) {
        if (StringUtil.isEmpty(response)) {
            return null;
        }
        int startIdx = StringUtil.indexOf(response, "<resultCode>", 0);
        if (startIdx < 0) {
            return null;
        }
        int endIdx = StringUtil.indexOf(response, "</resultCode>", startIdx);
        if (endIdx < 0) {
            return null;
        }
        return response.substring(startIdx + "<resultCode>".length(), endIdx).trim();
    }

    @Override
	public final boolean accepts(String username) {
        return this.sendAuthRequest(username, (byte)0);
    }

    /**
     * Polls every 500 ms while a popup is showing, so the caller returns only after the user has
     * closed the alert.
     */
    private static void showMessageAndWait(String message) {
        MainCanvas.screens.current.hideProgress();
        MainCanvas.screens.current.showAlert(message, 1);
        while (MainCanvas.screens.current.popup != null) {
            try {
                Thread.sleep(500L);
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * param is sent as the value of a request header named by the "PA_U" property, and only when
     * both are non-empty. Any response code other than 200 ends in the connection-failed alert and
     * false. An exception during the request is only logged, so the response code left in
     * httpClient decides the outcome.
     */
    private boolean sendAuthRequest(String param, byte mode) {
        MainCanvas canvas = MainCanvas.screens.current;
        canvas.showProgress(Strings.get("Please wait") + "...");
        String paUrl = MORANGE.instance.getAppProperty("PA");
        if (StringUtil.isEmpty(paUrl)) {
            canvas.hideProgress();
            return true;
        }
        boolean isSuccess = false;
        String response = null;
        HttpClient httpClient = new HttpClient();
        String gateway = MORANGE.instance.state.getConnectionString();
        Hashtable responseHeaders = new Hashtable();
        try {
            String headerName = MORANGE.instance.getAppProperty("PA_U");
            Hashtable headers = null;
            if (!StringUtil.isEmpty(headerName) && !StringUtil.isEmpty(param)) {
                headers = new Hashtable();
                headers.put(headerName, param);
            }
            response = StringUtil.fromBytes((byte[]) httpClient.requestUrl(gateway, paUrl, "GET", headers, null, responseHeaders));
            MORANGE.instance.log.debug("SDP: " + response);
        }
        catch (Exception e) {
            MORANGE.instance.log.write("PA1: " + e, true);
        }
        int responseCode = httpClient.responseCode;
        MORANGE.instance.log.write("PA2: " + responseCode, true);
        if (responseCode == 200) {
            canvas.hideProgress();
            if (mode == 0) {
                String resultCode = ResetPasswordScreen.extractResultCode(response);
                if (StringUtil.isEmpty(resultCode)) {
                    String errorMsg = Strings.get("Connection failed. Please try again later.");
                    if (debugEnabled) {
                        errorMsg = errorMsg + " (" + Strings.get("Response") + ": " + response + ")";
                    }
                    ResetPasswordScreen.showMessageAndWait(errorMsg);
                    return false;
                }
                // Success needs the result code "1020" and, if the response holds any token tag, a
                // <token>1</token>. "1020" with <token>2</token> is therefore rejected.
                if (!"1020".equals(resultCode) || StringUtil.indexOf(response, "<token>", 0) >= 0 && StringUtil.indexOf(response, "<token>1</token>", 0) < 0) {
                    // A token of 2 picks the disabled-account text. Otherwise the message comes
                    // from the property "PA" followed by the result code, with a generic
                    // authentication-failed text as the default.
                    String errorMessage = StringUtil.indexOf(response, "<token>2</token>", 0) >= 0 ? Strings.get("This account is disabled for abuse of the service. To learn more please contact 902.") : Strings.get(MORANGE.instance.getProperty("PA" + resultCode, "Sorry. Authentication failed. For more information please contact 902."));
                    if (debugEnabled) {
                        errorMessage = errorMessage + " (" + Strings.get("Code") + ": " + resultCode + ")";
                    }
                    ResetPasswordScreen.showMessageAndWait(errorMessage);
                    return false;
                }
                return true;
            }
            // Mode 1 succeeds only if the body contains the "PA_RR" property's text,
            // "resetPassword=0" by default. Failing that, it returns false without an alert.
            if (mode == 1) {
                String returnCode = MORANGE.instance.getProperty("PA_RR", "resetPassword=0");
                isSuccess = StringUtil.indexOf(response, returnCode, 0) >= 0;
                if (isSuccess) {
                    return true;
                }
            }
        } else {
            canvas.hideProgress();
            String errorMsg = Strings.get("Connection failed. Please try again later.");
            if (debugEnabled) {
                errorMsg = errorMsg + " (" + Strings.get("HTTP Response Code") + ": " + responseCode + ")";
            }
            ResetPasswordScreen.showMessageAndWait(errorMsg);
            return false;
        }
        return false;
    }

    @Override
	public final boolean handleCommand(Command cmd) {
        // Both fields must be filled before anything is sent. The request then runs on its own
        // thread so command handling is not held up by the network call.
        if (cmd == ScreenOwner.okCommand) {
            if (StringUtil.isEmpty(this.usernameField.getText()) || StringUtil.isEmpty(this.newPasswordField.getText())) {
                this.showAlert(Strings.get("Please input username and password."), 1);
                return true;
            }
            this.showProgress(Strings.get("Please wait") + "...");
            new Thread(this).start();
            return true;
        }
        if (cmd == ScreenOwner.cancelCommand) {
            this.onExit();
            return true;
        }
        return false;
    }

    @Override
	public final String getTitle() {
        return "shabik";
    }

    @Override
	public final void onCommandsBuilt(Vector menuCommands) {
        this.addCommand(menuCommands, ScreenOwner.okCommand);
        this.addCommand(menuCommands, ScreenOwner.cancelCommand);
    }

    @Override
	public final void onError(String message) {
    }

    @Override
	public final void onPause() {
    }

    @Override
	public final void onResume() {
    }

    @Override
	public final void run() {
        // The combined value is sent as one header value. For example, user "ann" with password
        // "x1" gives "ann,resetPwd=x1" after prepareUsername.
        String username = MORANGE.prepareUsername(this.usernameField.getText());
        String password = this.newPasswordField.getText();
        boolean resetResult = this.sendAuthRequest(username + ",resetPwd=" + password, (byte)1);
        // Progress is hidden here too, because mode 1 can return false without hiding it.
        this.hideProgress();
        if (resetResult) {
            this.showAlert(Strings.get("Password has been reset."), 1);
        } else {
            this.showAlert(Strings.get("Could not reset password."), 1);
        }
    }

	public final void computeContentHeight() {
    }

	public final void stopRefresh() {
    }
}
