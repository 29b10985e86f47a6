/*
 * Holds one message list's paging values in a single mutable object, so the list and its adapter
 * read and update the same state. The constructor keeps the messages list by reference and never
 * copies it, so rows added or removed by either side are seen by both. The setters replace the
 * position info, the more-pages flag and the trackers after each page.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;

import java.util.List;

/**
 * The paging state of a message list, shared by the list and its adapter: the messages loaded so
 * far, where the next page starts (position info or loading trackers), and whether there is one.
 */
public class LoadingTrackerHelper {

    /**
     * Only the reference is final: the list itself is changed in place by its holders, including
     * the null footer entry.
     */
    private final List<Message> mMessages;
    private String mPositionInfo;
    private boolean mHasMorePages;
    private List<IncrementalLoadingTracker> mLoadingTrackers;

    /**
     * @param messages        The list's messages; a null entry is the footer row.
     * @param positionInfo    Where the next page starts, or null.
     * @param hasMorePages    Whether there is a next page.
     * @param loadingTrackers The loading trackers of the next page.
     */
    public LoadingTrackerHelper(List<Message> messages, String positionInfo, boolean hasMorePages,
                                List<IncrementalLoadingTracker> loadingTrackers) {
        mMessages = messages;
        mPositionInfo = positionInfo;
        mHasMorePages = hasMorePages;
        mLoadingTrackers = loadingTrackers;
    }

    /**
     * Returns the list's messages; a null entry is the footer row.
     */
    public List<Message> getMessages() {
        return mMessages;
    }

    public void setPositionInfo(String positionInfo) {
        mPositionInfo = positionInfo;
    }

    /**
     * Whether there is a next page, so the footer row shows that it is loading.
     */
    public boolean hasMorePages() {
        return mHasMorePages;
    }

    public void setHasMorePages(boolean hasMorePages) {
        mHasMorePages = hasMorePages;
    }

    public void setLoadingTrackers(List<IncrementalLoadingTracker> loadingTrackers) {
        mLoadingTrackers = loadingTrackers;
    }
}
