package epic.mychart.android.library.api.general;

/**
 * A provider (doctor or other care team member) that the host can address, for example to write
 * a message to.
 */
public interface IWPProvider
{
    /** @return The provider's id. */
    String getId();

    /** @return The provider's name. */
    String getName();
}
