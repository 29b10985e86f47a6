/*
 * Adds to IWPAlert a provider name, a message subject and a message id, with no nullability
 * stated.
 */
package epic.mychart.android.library.api.alerts;

/**
 * Alert about new messages, with the details the server sent for it.
 */
public interface IWPNewMessagesAlert extends IWPAlert {
    String getProviderName();
    String getMessageSubject();
    String getMessageId();
}
