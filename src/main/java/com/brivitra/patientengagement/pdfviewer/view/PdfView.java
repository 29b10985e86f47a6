/*
 * Shows a PdfFile as a vertical RecyclerView with one ImageView per page. A page is rendered only
 * when its row is bound and the file has no bitmap for it yet. The holder cancels its pending
 * render on rebind or recycle, so a late result never lands in a reused row. Scrolling and loading
 * call updateCurrentPage, which reports the first visible row to the page listener only when it
 * changes. setPdfFile posts the load report so it runs after the current call returns.
 */
package com.brivitra.patientengagement.pdfviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfPageChangeListener;
import com.brivitra.patientengagement.pdfviewer.pdf.OnPagesLoadedListener;
import com.brivitra.patientengagement.pdfviewer.pdf.PdfFile;

/**
 * Shows the pages of a {@link PdfFile} one below the other, each fit to the view's width. Pages
 * are rendered in the background as they scroll into view.
 */
public class PdfView extends RecyclerView {

    private final LinearLayoutManager _layoutManager;
    @Nullable
    private PdfFile _pdfFile;
    @Nullable
    private IOnPdfLoadListener _onPdfLoadListener;
    @Nullable
    private IOnPdfPageChangeListener _onPdfPageChangeListener;
    /**
     * -1 matches no real page, so the first update after a load always reports a page.
     */
    private int _currentPage = -1;

    public PdfView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        _layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        setLayoutManager(_layoutManager);
        // Every scroll step calls this, but the listener only hears real page changes.
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                updateCurrentPage();
            }
        });
    }

    /**
     * Shows a PDF. The load listener hears whether it can be shown.
     *
     * @param pdfFile The PDF to show.
     */
    public void setPdfFile(@NonNull PdfFile pdfFile) {
        _pdfFile = pdfFile;
        // Resets so the new file's first page is reported even if it has the same index as before.
        _currentPage = -1;
        setAdapter(new PageAdapter(pdfFile));
        // Posting delays the report until the adapter has been set and the queue runs, so a
        // listener set right after this call is still heard.
        post(new Runnable() {
            @Override
            public void run() {
                notifyLoaded();
            }
        });
    }

    /**
     * @param listener Listener to hear whether the PDF could be shown.
     */
    public void setOnPdfLoadListener(@Nullable IOnPdfLoadListener listener) {
        _onPdfLoadListener = listener;
    }

    /**
     * @param listener Listener to hear which page is current.
     */
    public void setOnPdfPageChangeListener(@Nullable IOnPdfPageChangeListener listener) {
        _onPdfPageChangeListener = listener;
    }

    /**
     * Scrolls to the top of a page.
     *
     * @param pageIndex The zero-based index of the page.
     */
    public void jumpToPage(int pageIndex) {
        // Offset 0 puts the page's top edge at the top of the view.
        _layoutManager.scrollToPositionWithOffset(pageIndex, 0);
    }

    /**
     * Lays the pages out again, for example after the view changed its size.
     */
    public void refresh() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    private void notifyLoaded() {
        // With no load listener there is no report at all, and the page listener is not told the
        // first page either.
        if (_onPdfLoadListener == null || _pdfFile == null) {
            return;
        }
        if (_pdfFile.isValid()) {
            _onPdfLoadListener.onLoaded();
            // Reports the starting page only once the file is known to be valid.
            updateCurrentPage();
        } else {
            _onPdfLoadListener.onError();
        }
    }

    private void updateCurrentPage() {
        if (_pdfFile == null || !_pdfFile.isValid()) {
            return;
        }
        int page = _layoutManager.findFirstVisibleItemPosition();
        // Nothing laid out yet, for example before the first layout pass, counts as page 0.
        if (page == NO_POSITION) {
            page = 0;
        }
        // Repeated scroll events within the same page send nothing.
        if (page != _currentPage) {
            _currentPage = page;
            if (_onPdfPageChangeListener != null) {
                _onPdfPageChangeListener.atPage(page, _pdfFile.getPageCount());
            }
        }
    }

    private static class PageAdapter extends Adapter<PageViewHolder> {

        private final PdfFile _pdfFile;

        PageAdapter(PdfFile pdfFile) {
            _pdfFile = pdfFile;
        }

        @NonNull
        @Override
        public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            // Full width with wrapped height plus adjustViewBounds lets each row take its height
            // from the bitmap's aspect ratio.
            imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return new PageViewHolder(imageView);
        }

        @Override
        public void onBindViewHolder(@NonNull final PageViewHolder holder, final int position) {
            // A holder being rebound may still have a render running for its previous page.
            holder.cancelLoad();
            Bitmap cached = _pdfFile.getPage(position, false);
            // Also clears the old page's bitmap when nothing is cached, so the row is blank until
            // the render arrives.
            holder._imageView.setImageBitmap(cached);
            if (cached == null) {
                // The task is kept on the holder so cancelLoad can stop it if the row is rebound
                // or recycled first.
                holder._task = _pdfFile.getPages(position, position + 1, new OnPagesLoadedListener() {
                    @Override
                    public void onPagesLoaded(Bitmap[] bitmaps) {
                        // The holder may show another page by now; also skips a null or empty
                        // result and leaves the row blank.
                        if (holder.getAdapterPosition() == position && bitmaps != null && bitmaps.length > 0) {
                            holder._imageView.setImageBitmap(bitmaps[0]);
                        }
                    }
                });
            }
        }

        @Override
        public void onViewRecycled(@NonNull PageViewHolder holder) {
            // Stops the render and drops the bitmap so a recycled row holds no reference to the
            // page.
            holder.cancelLoad();
            holder._imageView.setImageBitmap(null);
        }

        @Override
        public int getItemCount() {
            // Called on every layout, so the count comes from the file each time.
            return _pdfFile.getPageCount();
        }
    }

    private static class PageViewHolder extends ViewHolder {

        private final ImageView _imageView;
        @Nullable
        private AsyncTask _task;

        PageViewHolder(@NonNull ImageView imageView) {
            super(imageView);
            _imageView = imageView;
        }

        /**
         * Safe to call with no task; it leaves _task null either way.
         */
        void cancelLoad() {
            if (_task != null) {
                // False lets a render already running finish instead of interrupting its thread.
                _task.cancel(false);
                _task = null;
            }
        }
    }
}
