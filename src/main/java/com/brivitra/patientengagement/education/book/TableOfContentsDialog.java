/*
 * Shows a dialog listing an education title, its chapters and each chapter's pages, with optional
 * read-progress indicators. The dialog reads its patient context and completion flag from
 * arguments in onCreate, and takes its theme from the patient's organization in onCreateView. It
 * then finds a TocSource, either the parent fragment or the hosting context. In onViewCreated it
 * pulls the title and progress data from that source and flattens them into a list of row models.
 * Each row model knows its view type and how to bind itself, and TocAdapter only dispatches to
 * them. A click on a page row passes the page's element key back to the TocSource.
 */
package com.brivitra.patientengagement.education.book;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.b.ElementType2;
import com.brivitra.patientengagement.education.b.ReadStatus;
import com.brivitra.patientengagement.education.d.EducationChapter;
import com.brivitra.patientengagement.education.d.EducationElement;
import com.brivitra.patientengagement.education.d.EducationTitle;
import com.brivitra.patientengagement.education.views.CaterpillarView;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays the table of contents for Education.
 * Note that the table of contents is provided by its callback source at fragment creation time.
 * <p>
 * Requires a TableOfContentsDialog.TocSource to be either this Fragment's parent, or this Fragment's context
 */
public class TableOfContentsDialog extends DialogFragment {

    /**
     * Prefix for the argument keys; newInstance and onCreate must build identical keys or the
     * arguments read back as null and false.
     */
    private static final String FRAGMENT_PACKAGE = ".education.book.TableOfContentsFragment";

    public static TableOfContentsDialog newInstance(PatientContext patientContext, boolean showProgress) {
        TableOfContentsDialog fragment = new TableOfContentsDialog();
        Bundle args = new Bundle();
        // PatientContext is stored as a Parcelable, so the dialog can rebuild its state from these
        // arguments when the system recreates the fragment.
        args.putParcelable(FRAGMENT_PACKAGE + "._patientContext", patientContext);
        args.putBoolean(FRAGMENT_PACKAGE + "._showCompletion", showProgress);
        fragment.setArguments(args);
        return fragment;
    }

    private PatientContext patientContext;
    private IPETheme theme;
    private boolean showCompletion;
    private RecyclerView recyclerView;
    private TocAdapter adapter;
    private TocSource source;

    /**
     * The first call creates the adapter with the current theme; later calls only swap the list,
     * so rows keep the theme captured at first build.
     */
    private void showItems(ArrayList<TocItem> items) {
        if (adapter == null) {
            adapter = new TocAdapter(items, theme);
            attachAdapter();
        } else {
            adapter.setItems(items);
        }
    }

    /**
     * Flattens the tree into rows in display order: one title row, then for each top-level element
     * an optional chapter row followed by one page row per child. If the source, title or progress
     * data is missing, an empty list is still shown so the adapter exists.
     */
    private void buildItems() {
        ArrayList<TocItem> items = new ArrayList<>();

        EducationTitle titleInfo = null;
        List<EducationElement> progressElements = null;
        if (this.source != null) {
            titleInfo = source.getToc();
            EducationChapter progressInfo = source.getProgressInfo();
            progressElements = progressInfo.getTopicSections(getContext());
        }

        if (titleInfo != null && progressElements != null) {
            items.add(new TitleItem(titleInfo));

            for (EducationElement element : progressElements) {
                // The chapter row is skipped only when there is exactly one top-level element and
                // it is of type Title. For example, a single Title element gives the title row
                // plus its pages. Two elements give two chapter rows, each followed by its pages.
                if (progressElements.size() > 1 || progressElements.get(0).getType() != ElementType2.Title) {
                    items.add(new ChapterItem(element, this.showCompletion));
                }
                List<EducationElement> entries = element.getChildElements();
                if (entries != null && entries.size() > 0) {
                    for (int i = 0; i < entries.size(); ++i) {
                        EducationElement entry = entries.get(i);
                        // isLast marks the final page of each chapter so its separator line can be
                        // hidden, leaving no divider before the next chapter row.
                        boolean isLast = i == entries.size() - 1;
                        // Every page row shares the dialog's own clickListener field, which keeps
                        // it strongly reachable while the rows hold only weak references to it.
                        items.add(new PageItem(entry, isLast, this.showCompletion, this.clickListener));
                    }
                }
            }
            showItems(items);
        } else {
            showItems(items);
        }
    }

    private void attachAdapter() {
        // The adapter is set only once and only after the view exists. The getAdapter check stops
        // a second call from resetting the list.
        if (recyclerView != null && adapter != null && recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }
    }

    //region Lifecycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; a theme of 0 lets DialogFragment pick its default theme for that style.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Bundle args = getArguments();
        if (args != null) {
            patientContext = args.getParcelable(FRAGMENT_PACKAGE + "._patientContext");
            showCompletion = args.getBoolean(FRAGMENT_PACKAGE + "._showCompletion");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_education_table_of_contents_fragment, container, false);
        // The theme stays null when there is no patient context or organization. The row view
        // holders then keep layout colors or use their own fallbacks.
        IPEOrganization org = patientContext != null ? patientContext.getOrganization() : null;
        if (org != null) {
            theme = org.getTheme();
        }
        if (theme != null) {
            view.setBackgroundColor(theme.getBackgroundColor());
        }
        recyclerView = view.findViewById(R.id.toc_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);

        // The source is resolved here rather than in onCreate so it is ready when buildItems runs
        // from onViewCreated.
        this.source = findTocSource();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Items are built after the RecyclerView exists, so showItems can attach the adapter right
        // away.
        buildItems();
    }
    //endregion

    @Nullable
    private TocSource findTocSource() {
        // A parent fragment that implements TocSource wins over the host context. Null means no
        // rows and clicks that go nowhere.
        Fragment parent = getParentFragment();
        if (parent instanceof TocSource) {
            return (TocSource) parent;
        }
        Context context = getContext();
        if (context instanceof TocSource) {
            return (TocSource) context;
        }
        return null;
    }

    public interface TocSource {
        void onItemSelected(String titleId);

        EducationTitle getToc();

        EducationChapter getProgressInfo();
    }

    //region Model Items
    private interface TitleClickListener {
        void onTitleClick(String id);
    }

    /**
     * Base row model: each subclass returns a view type that must match a case in
     * createViewHolder, and binds only a holder of its own type.
     */
    private static abstract class TocItem {
        abstract int getViewType();

        abstract void bind(RecyclerView.ViewHolder holder);

        static RecyclerView.ViewHolder createViewHolder(int viewType, ViewGroup parent, IPETheme theme) {
            switch (viewType) {
                case 1:
                    return TitleItem.createViewHolder(parent, theme);
                case 2:
                    return ChapterItem.createViewHolder(parent, theme);
                // Any type other than 1 or 2, including 3, gets a page cell. A new row type
                // therefore needs its own case here.
                default:
                    return PageItem.createViewHolder(parent, theme);
            }
        }
    }

    private static class TitleItem extends TocItem {

        static RecyclerView.ViewHolder createViewHolder(ViewGroup parent, IPETheme theme) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.wp_education_table_of_contents_title_cell, parent, false);
            return new TitleViewHolder(view, theme);
        }

        private final EducationTitle title;

        TitleItem(EducationTitle title) {
            this.title = title;
        }

        @Override
        int getViewType() {
            return 1;
        }

        @Override
        public void bind(RecyclerView.ViewHolder holder) {
            // The instanceof check makes a mismatched holder a silent no-op instead of a
            // ClassCastException.
            if (holder instanceof TitleViewHolder) {
                ((TitleViewHolder) holder).bind(title);
            }
        }

        private static class TitleViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleLabel;

            TitleViewHolder(View itemView, IPETheme theme) {
                super(itemView);
                titleLabel = itemView.findViewById(R.id.title_label);
                if (theme != null) {
                    // Theme tint is applied once when the holder is created, because RecyclerView
                    // reuses holders for later binds.
                    titleLabel.setTextColor(theme.getTintColor());
                }
            }

            void bind(EducationTitle title) {
                titleLabel.setText(title.getDisplayName());
            }
        }
    }

    private static class ChapterItem extends TocItem {

        static RecyclerView.ViewHolder createViewHolder(ViewGroup parent, IPETheme theme) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.wp_education_table_of_contents_chapter_cell, parent, false);
            return new ChapterViewHolder(view, theme);
        }

        /**
         * Holds the chapter element whose name, percentage and child statuses this row shows.
         */
        private final EducationElement showProgress;
        private final boolean showCompletion;

        ChapterItem(EducationElement element, boolean showCompletion) {
            showProgress = element;
            this.showCompletion = showCompletion;
        }

        @Override
        int getViewType() {
            return 2;
        }

        @Override
        public void bind(RecyclerView.ViewHolder holder) {
            if (holder instanceof ChapterViewHolder) {
                ((ChapterViewHolder) holder).bind(showProgress, showCompletion);
            }
        }

        private static class ChapterViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleLabel;
            private final TextView percentLabel;
            private final CaterpillarView progressView;

            /**
             * A percent instance multiplies by 100, so a progress of 0.5 formats as "50%" in an
             * English locale.
             */
            private NumberFormat percentFormat = NumberFormat.getPercentInstance();

            ChapterViewHolder(View itemView, IPETheme theme) {
                super(itemView);
                titleLabel = itemView.findViewById(R.id.title_label);
                percentLabel = itemView.findViewById(R.id.percent_completion_label);
                progressView = itemView.findViewById(R.id.progress_view);
                if (theme != null) {
                    itemView.setBackgroundColor(theme.getBackgroundColor());
                    titleLabel.setTextColor(theme.getTintColor());
                    progressView.setPositiveColor(theme.getPositiveButtonColor());
                    progressView.setNegativeColor(theme.getInconclusiveButtonColor());
                }

                // The unread color is set whether or not a theme exists, so segments with no
                // positive or negative status still get a color.
                progressView.setDefaultColor(itemView.getResources().getColor(R.color.wp_Education_Unread));
            }

            void bind(EducationElement element, boolean showCompletion) {
                titleLabel.setText(element.getDisplayName());
                // With completion off, both progress views are removed from layout (GONE), not
                // just hidden.
                int visibility = showCompletion ? View.VISIBLE : View.GONE;
                percentLabel.setVisibility(visibility);
                progressView.setVisibility(visibility);
                if (showCompletion) {
                    String percentString = percentFormat.format(element.getProgress());
                    percentLabel.setText(percentString);
                    // The spoken description wraps the same formatted percentage, so the visual
                    // and spoken values match.
                    percentLabel.setContentDescription(percentLabel.getContext().getString(R.string.wp_education_percentage_understood_voiceOver_text, percentString));
                    // A fresh provider per bind makes the progress bar reflect this element's
                    // children even when the holder is reused.
                    progressView.setDataProvider(new ChapterProgressProvider(element));
                }
            }

            /**
             * Maps each child page of a chapter to one progress segment, in list order.
             */
            private static class ChapterProgressProvider implements CaterpillarView.SegmentDataProvider {

                private final List<EducationElement> segments;

                ChapterProgressProvider(EducationElement chapterInformation) {
                    segments = chapterInformation.getChildElements();
                }

                @Override
                public int getSegmentCount() {
                    // A chapter without children yields zero segments, so getSegmentType is not
                    // expected to be reached in that case.
                    return segments != null ? segments.size() : 0;
                }

                @Override
                public CaterpillarView.SegmentType getSegmentType(int index) {
                    EducationElement child = segments.get(index);
                    ReadStatus status = child.getStatus();
                    // A missing status counts as unread and uses the default segment color.
                    if (status == null) {
                        return CaterpillarView.SegmentType.DEFAULT;
                    }
                    // Only Done and Question map to colored segments; every other status falls
                    // through to DEFAULT below.
                    switch (status) {
                        case Done:
                            return CaterpillarView.SegmentType.POSITIVE;
                        case Question:
                            return CaterpillarView.SegmentType.NEGATIVE;
                    }
                    return CaterpillarView.SegmentType.DEFAULT;
                }
            }
        }
    }

    private static class PageItem extends TocItem {

        static RecyclerView.ViewHolder createViewHolder(ViewGroup parent, IPETheme theme) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.wp_education_table_of_contents_page_cell, parent, false);
            return new PageViewHolder(view, theme);
        }

        private final EducationElement entry;
        private final boolean isLast;
        private final boolean showStatusIcon;
        /**
         * A weak reference keeps the row from holding the listener alive on its own; clicks are
         * dropped once it has been collected.
         */
        private final WeakReference<TitleClickListener> clickListener;

        PageItem(EducationElement entry, boolean isLast, boolean showStatusIcon, TitleClickListener clickListener) {
            this.entry = entry;
            this.isLast = isLast;
            this.showStatusIcon = showStatusIcon;
            this.clickListener = new WeakReference<>(clickListener);
        }

        @Override
        int getViewType() {
            return 3;
        }

        @Override
        public void bind(RecyclerView.ViewHolder holder) {
            if (holder instanceof PageViewHolder) {
                ((PageViewHolder) holder).bind(entry, isLast, showStatusIcon, clickListener);
            }
        }

        private static class PageViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleLabel;
            private final ImageView statusIcon;
            private final View separator;
            private final View rootView;
            @ColorInt
            private final int positiveColor;
            @ColorInt
            private final int inconclusiveColor;

            PageViewHolder(View itemView, IPETheme theme) {
                super(itemView);
                if (theme != null) {
                    // Status colors come from the theme when there is one. Otherwise fixed green
                    // and magenta are used so the icons still show.
                    positiveColor = theme.getPositiveButtonColor();
                    inconclusiveColor = theme.getInconclusiveButtonColor();
                } else {
                    positiveColor = Color.GREEN;
                    inconclusiveColor = Color.MAGENTA;
                }

                rootView = itemView;
                titleLabel = itemView.findViewById(R.id.title_label);
                statusIcon = itemView.findViewById(R.id.status_icon_image);
                separator = itemView.findViewById(R.id.separator_view);
            }

            void bind(EducationElement entry, boolean isLast, boolean showStatusIcon, final WeakReference<TitleClickListener> clickListener) {
                // The key is captured before the listener is created, so a click reports this
                // row's element key even after rebinding.
                final String key = entry.getElementKey();
                titleLabel.setText(entry.getDisplayName());
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TitleClickListener listener = clickListener.get();
                        if (listener != null) {
                            listener.onTitleClick(key);
                        }
                    }
                });

                // The separator is hidden only on a chapter's last page.
                separator.setVisibility(isLast ? View.GONE : View.VISIBLE);
                statusIcon.setVisibility(showStatusIcon ? View.VISIBLE : View.GONE);
                if (showStatusIcon) {
                    ReadStatus status = entry.getStatus();
                    // A null status is shown as Unread, so the default branch below always runs
                    // for pages without a recorded status.
                    status = status != null ? status : ReadStatus.Unread;
                    switch (status) {
                        case Done:
                            statusIcon.setColorFilter(positiveColor);
                            statusIcon.setImageResource(R.drawable.ic_done);
                            statusIcon.setContentDescription(statusIcon.getContext().getString(R.string.wp_education_your_response_I_understand_voiceOver_text));
                            break;
                        case Question:
                            statusIcon.setColorFilter(inconclusiveColor);
                            statusIcon.setImageResource(R.drawable.ic_question);
                            statusIcon.setContentDescription(statusIcon.getContext().getString(R.string.wp_education_your_response_I_have_questions_voiceOver_text));
                            break;
                        default:
                            // The color filter is cleared because a recycled holder may still
                            // carry the positive or inconclusive tint from its previous row.
                            statusIcon.setColorFilter(null);
                            statusIcon.setImageResource(R.drawable.ic_ring);
                            statusIcon.setContentDescription(statusIcon.getContext().getString(R.string.wp_education_your_response_no_response_voiceOver_text));
                    }
                }
            }
        }
    }

    private static class TocAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<TocItem> items;
        private IPETheme theme;

        TocAdapter(List<TocItem> items, IPETheme theme) {
            this.items = items;
            this.theme = theme;
        }

        /**
         * The whole list is replaced and fully re-rendered; notifyDataSetChanged gives no per-row
         * animations.
         */
        void setItems(ArrayList<TocItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getViewType();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TocItem item = items.get(position);
            // A null entry is skipped, leaving the holder showing whatever it last displayed.
            if (item != null) {
                item.bind(holder);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The adapter's theme is passed to every new holder, which applies its colors once at
            // creation.
            return TocItem.createViewHolder(viewType, parent, theme);
        }
    }
    //endregion

    private TitleClickListener clickListener = new TitleClickListener() {
        @Override
        public void onTitleClick(String id) {
            // Clicks after the source is gone, or when none was found, are ignored.
            if (source != null) {
                source.onItemSelected(id);
            }
        }
    };
}
