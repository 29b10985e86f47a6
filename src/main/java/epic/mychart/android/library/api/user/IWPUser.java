package epic.mychart.android.library.api.user;

/**
 * The logged-in user, as the library's public API shows it.
 */
public interface IWPUser {
    /**
     * @return The user's account id, or "" if the server sent none.
     */
    String getAccountId();

    /**
     * @return The user's name.
     */
    String getName();
}
