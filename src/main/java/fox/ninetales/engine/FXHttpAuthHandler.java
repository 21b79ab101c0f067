package fox.ninetales.engine;

public interface FXHttpAuthHandler {

    /**
     * Instructs the {@code WebView} to cancel the authentication request.
     */
    public void cancel();

    /**
     * Instructs the {@code WebView} to proceed with the authentication with
     * the given credentials.
     *
     * @param username the username
     * @param password the password
     */
    public void proceed(String username, String password);

    /**
     * Gets whether the credentials filled in will be used automatically in the
     * future.
     */
    public boolean useHttpAuthUsernamePassword();

    public boolean suppressDialog();

}
