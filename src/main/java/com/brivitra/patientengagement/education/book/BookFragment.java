/*
 * Shows one education title page by page in a web view, with back and forward buttons, a seek bar
 * and a table-of-contents dialog. Launch arguments hold the title ID and either an encounter
 * context or a patient context. onResume subscribes to the activity's titles view model and to
 * this fragment's content view model, and refreshIfReady opens a page only once both the book (the
 * chapter with its pages) and the title info are loaded. Web view callbacks drive the rest:
 * onPageEnded turns navigation on, and result links record a read status on the page and, with an
 * encounter, in a StatusSyncer that is flushed on pause and detach.
 */
package com.brivitra.patientengagement.education.book;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.b.ReadStatus;
import com.brivitra.patientengagement.education.c.ExternalWebViewFragment;
import com.brivitra.patientengagement.education.d.EducationChapter;
import com.brivitra.patientengagement.education.d.EducationElement;
import com.brivitra.patientengagement.education.d.ElementStatus;
import com.brivitra.patientengagement.education.d.ElementList;
import com.brivitra.patientengagement.education.d.EducationTitle;
import com.brivitra.patientengagement.education.titles.EducationTitlesViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A fragment that displays the content of an education title as a flip-book
 *
 * This fragment requires a parent view model (the view model of host activity) of class EducationTitlesViewModel
 */

public class BookFragment extends Fragment implements MyChartWebViewFragment.Client, TableOfContentsDialog.TocSource
{
    /**
     * Child fragment taken from the layout in onCreateView; it is null before that, so callers
     * check it.
     */
    private MyChartWebViewFragment webViewFragment;
    private View controlsHolder;
    private TextView pageIndexText;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private SeekBar seekBar;
    private View loadingView;
    private MenuItem contentsMenuItem;
    @Nullable
    private IComponentHost componentHost;

    /**
     * Read from the launch arguments; it selects both the content to load and the entry to find in
     * the titles list.
     */
    private String titleId;
    private EducationChapter book;
    private EducationTitle titleInfo;
    /**
     * -1 means no page is chosen yet; showCurrentPage replaces it with the title's saved position,
     * or with 0 if that is negative too.
     */
    private int currentIndex = -1;
    /**
     * Makes onPageEnded set up navigation only once per page shown; showCurrentPage and onResume
     * clear it.
     */
    private boolean pageEndHandled = false;
    /**
     * The factory methods set at most one of these two contexts; where both are checked, the
     * encounter context wins.
     */
    @Nullable private PatientContext patientContext;
    @Nullable private EncounterContext encounterContext;
    /**
     * Created only when there is an encounter context, so in patient-only mode statuses are kept
     * only on the page element.
     */
    private StatusSyncer readingTracker;

    /**
     * Create a new book fragment for an encounter
     * @param title The title to display
     * @param encounterContext The encounter context
     * @return The new fragment
     */
    public static BookFragment newEncounterInstance(EducationTitle title, EncounterContext encounterContext) {
        // Only the title's element ID goes into the arguments; the title object itself is looked
        // up again from the titles view model.
        BookFragment bookFragment = new BookFragment();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE_ID, title.getElementId());
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        bookFragment.setArguments(args);

        return bookFragment;
    }

    /**
     * Create a new book fragment for a patient (pre-encounter)
     * @param title The title to display
     * @param patientContext The patient
     * @return The new fragment
     */
    public static BookFragment newPatientInstance(EducationTitle title, PatientContext patientContext) {
        BookFragment bookFragment = new BookFragment();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE_ID, title.getElementId());
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        bookFragment.setArguments(args);

        return bookFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is needed for titles, drill-down navigation and error handling, so attaching to
        // any other context fails at once.
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stops the web view from loading further once the fragment leaves its host.
        if(webViewFragment != null) {
            webViewFragment.stopLoading();
        }

        // Pending reading statuses go out through flushSoon here, while onPause uses flushNow.
        if(readingTracker != null) {
            readingTracker.flushSoon();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if(savedInstanceState != null) {
            // Restores the page the user was on; the -1 default leaves the choice to
            // showCurrentPage.
            currentIndex = savedInstanceState.getInt(KEY_CURRENT_INDEX, -1);
        }

        // Parse launch arguments from creation
        Bundle args = this.getArguments();
        if (args != null) {
            titleId = args.getString(KEY_TITLE_ID);
            patientContext = args.getParcelable(KEY_PATIENT_CONTEXT);
            encounterContext = args.getParcelable(KEY_ENCOUNTER_CONTEXT);
            if(componentHost != null && titleInfo != null) {
                componentHost.setComponentTitle(titleInfo.getDisplayName());
            }
            // Status tracking is kept only for encounters.
            if(encounterContext != null) {
                readingTracker = new StatusSyncer(encounterContext);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates only if the item is missing, so a rebuilt menu gets no duplicate entries.
        if(menu.findItem(R.id.wp_education_book_menu_contents) == null) {
            inflater.inflate(R.menu.wp_education_book_menu, menu);
        }

        contentsMenuItem = menu.findItem(R.id.wp_education_book_menu_contents);
        // Hidden until the book has loaded with at least one page; setControlsVisible changes it
        // later.
        contentsMenuItem.setVisible(book != null && book.getAllPoints().size() >= 1);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wp_education_book_menu_contents) {
            showTableOfContents();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wp_education_book_fragment, container, false);
        controlsHolder = view.findViewById(R.id.wp_education_book_controlsholder);
        backButton = view.findViewById(R.id.wp_education_book_pageflipbackbutton);
        forwardButton = view.findViewById(R.id.wp_education_book_pageflipforwardbutton);
        pageIndexText = view.findViewById(R.id.wp_education_book_pageindex);
        seekBar = view.findViewById(R.id.wp_education_book_seekbar);
        loadingView = view.findViewById(R.id.wp_education_book_loading);
        webViewFragment = (MyChartWebViewFragment) this.getChildFragmentManager().findFragmentById(R.id.wp_education_book_webviewfragment);

        // Apply theme
        if(getActivePatientContext() != null && getActivePatientContext().getOrganization() != null) {
            IPETheme theme = getActivePatientContext().getOrganization().getTheme();
            if(theme != null) {
                // Disabled buttons get a half-transparent tint, enabled ones the full tint
                int tintColor = theme.getTintColor();
                // Alpha 128 out of 255 gives disabled buttons a tint at about half opacity.
                int translucentTintColor = ColorUtils.setAlphaComponent(tintColor, 128);
                // A ColorStateList uses the first state set that matches; the negated attribute
                // matches a view that is not enabled, so each state gets the color at the same
                // position in colorSet.
                int[][] stateSet = new int[][] { new int[]{ -android.R.attr.state_enabled}, new int[]{android.R.attr.state_enabled}};
                int[] colorSet = new int[] { translucentTintColor, tintColor};
                ColorStateList tintList = new ColorStateList(stateSet, colorSet);

                backButton.setImageTintList(tintList);
                forwardButton.setImageTintList(tintList);
                seekBar.getProgressDrawable().setColorFilter(theme.getTintColor(), PorterDuff.Mode.SRC_IN);
                seekBar.getThumb().setColorFilter(theme.getTintColor(), PorterDuff.Mode.SRC_IN);
            }
        }



        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPreviousPage();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToNextPage();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The flag is true only for user drags; the label then follows the thumb without
                // moving the bar itself, and the page loads only when the drag ends.
                if(b) {
                    updatePageIndicator(seekBar.getProgress(), false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing to do here
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb on the page already shown does not load anything.
                if(seekBar.getProgress() != currentIndex) {
                    goToPage(seekBar.getProgress());
                }
            }
        });

        return view;
    }

    private void goToPage(int index) {
        // Rejects out-of-range and unchanged indexes; with 5 pages, 5 and -1 are ignored, and
        // picking the current page again in the contents dialog does not reload it.
        if (index == currentIndex || index < 0 || book == null || index >= book.getAllPoints().size()) {
            return;
        }
        // Must be set before getCurrentPage, which reads currentIndex.
        currentIndex = index;

        EducationElement point = getCurrentPage();
        if(point == null) {
            return;
        }

        if(webViewFragment != null) {
            // The loading view stays until onPageEnded hides it.
            loadingView.setVisibility(View.VISIBLE);
            openPage(point);
        }

        if(titleInfo != null) {
            // Keeps the new position on the shared title, where showCurrentPage and
            // maybeShowTableOfContents read it later.
            titleInfo.setPosition(index);
        }

        updatePageIndicator(index, true);
    }

    private void goToPreviousPage() {
        if (currentIndex > 0) {
            goToPage(currentIndex -1);
        }
    }

    private void goToNextPage() {
        if (book != null && currentIndex < book.getAllPoints().size() - 1) {
            goToPage(currentIndex +1);
        }
    }

    private void updatePageIndicator(int index, boolean scrollSeekbar) {
        // With no book, or only one page, the controls holder and contents item are hidden and no
        // page label is shown.
        if(book == null || book.getAllPoints().size() <= 1) {
            setControlsVisible(true);
            return;
        }
        setControlsVisible(false);
        setNavigationEnabled(true);

        // The maximum is the last page index, so progress maps straight to page indexes: 5 pages
        // give 0 to 4.
        seekBar.setMax(book.getAllPoints().size() - 1);
        if(scrollSeekbar) {
            // setProgress with an animate flag exists only from API 24; older devices jump without
            // animation.
            if (Build.VERSION.SDK_INT >= 24) {
                seekBar.setProgress(currentIndex, true);
            } else {
                seekBar.setProgress(currentIndex);
            }
        }


        Context ctx = this.getContext();
        if(ctx != null) {
            // The label is 1-based: index 2 of 5 pages becomes "3" and "5", formatted with the
            // default locale's digits.
            String indexStr = String.format(Locale.getDefault(), "%d", index + 1);
            String sizeStr = String.format(Locale.getDefault(), "%d", book.getAllPoints().size());
            String txt = ctx.getString(R.string.wp_education_book_navigation_current_page_number_label, indexStr, sizeStr);
            pageIndexText.setText(txt);
        }
    }

    private EducationElement getCurrentPage() {
        if (book == null) {
            return null;
        }

        List<EducationElement> pages = book.getAllPoints();

        // Returns null when currentIndex is past the end of the list.
        if (pages != null && pages.size() > currentIndex) {
            return pages.get(currentIndex);
        } else {
            return null;
        }
    }

    private void showServiceError(@Nullable WebServiceFailedException error) {
        // The host gets the first chance to handle the failure; if there is no host or it
        // declines, a short generic toast is shown.
        if (componentHost == null || !componentHost.handleWebServiceTaskFailedAndClose(error)) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean shouldOverrideAllowedPageLoad(Uri url, boolean resultsPage) {
        // Result links record a status. Any other allowed link opens in an external web view
        // drill-down that is given a copy of the allowed hosts, and returning true tells the web
        // view the load was handled here.
        if (resultsPage) {
            return handleResultUri(url);
        }
        if(componentHost != null && webViewFragment != null && webViewFragment.getAllowedHosts() != null) {
            ExternalWebViewFragment fragment = ExternalWebViewFragment.newInstance(url, new ArrayList<String>(webViewFragment.getAllowedHosts()));
            fragment.setCloseListener(new ExternalWebViewFragment.CloseListener() {
                @Override
                public void onCloseRequested() {
                    // Closing the external view is passed on to this fragment's onError.
                    BookFragment.this.onError();
                }
            });
            componentHost.launchComponentFragment(fragment, NavigationType.DRILLDOWN);
            return true;
        }
        return false;
    }

    @Override
    public void showAllowedPdf(Uri url) {
        if(webViewFragment != null) {
            webViewFragment.launchInExternalBrowser(url);
        }
    }

    private void recordStatus(ReadStatus status) {
        EducationElement point = getCurrentPage();
        if (point == null) {
            return;
        }

        // Each status is added with the current time, so the list keeps every response rather than
        // replacing the last one.
        ElementStatus newStatus = new ElementStatus(status, new Date());
        point.getStatusList().add(newStatus);

        if(readingTracker != null) {
            readingTracker.recordStatus(status, point);
        }

        // Completion is checked again after each recorded status.
        updateCompletionState();
    }

    private boolean handleResultUri(Uri url) {
        // Only hierarchical URIs carry query parameters
        if (!url.isHierarchical()) {
            return false;
        }
        // The comparisons below are case-insensitive and called on the literals, so a missing
        // parameter (null) just falls through: "?result=Questions" records Question, and any
        // unknown value returns false.
        String result = url.getQueryParameter("result");

        ReadStatus statusToSave;
        if ("understand".equalsIgnoreCase(result)) {
            statusToSave = ReadStatus.Done;
        } else if ("questions".equalsIgnoreCase(result)) {
            statusToSave = ReadStatus.Question;
        } else if ("read".equalsIgnoreCase(result)) {
            statusToSave = ReadStatus.Read;
        } else {
            return false;
        }
        recordStatus(statusToSave);

        return true;
    }

    private void updateCompletionState() {
        if(book == null || titleInfo == null) {
            return;
        }

        // The title counts as complete only when every page is Done; a missing status counts as
        // Unread. An empty page list leaves completed true.
        boolean completed = true;
        for(EducationElement ele : book.getAllPoints()) {
            ReadStatus status = ele.getStatus();
            if(status == null) {
                status = ReadStatus.Unread;
            }
            if(status != ReadStatus.Done) {
                completed = false;
                break;
            }
        }

        titleInfo.setTitleComplete(completed);
    }

    private void setBook(EducationChapter book) {
        // The book and the title can arrive in either order; whichever comes second triggers the
        // refresh.
        this.book = book;
        refreshIfReady();
    }

    private void setTitleInfo(EducationTitle title) {
        titleInfo = title;
        refreshIfReady();
    }

    // Shows the current page once both the book and the title are loaded.
    private void refreshIfReady() {
        // Both are needed because showCurrentPage takes its start position from the title and its
        // pages from the book.
        if(book != null && titleInfo != null) {
            // Hide loading indicators
            loadingView.setVisibility(View.GONE);
            showCurrentPage();
        }
    }

    /**
     * Passing true hides the controls holder and the contents menu item; passing false shows both.
     */
    private void setControlsVisible(boolean visible) {
        if(controlsHolder != null) {
            controlsHolder.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        if(contentsMenuItem != null) {
            contentsMenuItem.setVisible(!visible);
        }
    }

    private void setNavigationEnabled(boolean enabled) {
        if(seekBar != null) {
            seekBar.setEnabled(enabled);
        }

        if(forwardButton != null) {
            if(enabled && book != null) {
                // With 5 pages, forward is enabled at indexes 0 to 3 and disabled at 4.
                boolean hasNextPage = currentIndex < book.getAllPoints().size() - 1;
                forwardButton.setEnabled(hasNextPage);
            } else {
                forwardButton.setEnabled(false);
            }
        }

        if(backButton != null) {
            if(enabled) {
                backButton.setEnabled(currentIndex > 0);
            } else {
                backButton.setEnabled(false);
            }
        }

        if(contentsMenuItem != null) {
            contentsMenuItem.setEnabled(enabled);
        }
    }


    // Show current page, starting at the title's saved position when no page is selected
    private void showCurrentPage() {
        // Clearing the flag lets the next onPageEnded set up navigation again; navigation stays
        // off until the page has loaded.
        pageEndHandled = false;
        setNavigationEnabled(false);
        // The saved position is used only when no index came from saved state or earlier
        // navigation.
        if(currentIndex < 0 && titleInfo != null) {
            currentIndex = titleInfo.getPosition();
        }

        if(currentIndex < 0) {
            // Invalid index. Just use index 0 for now.
            currentIndex = 0;
        }
        // Opens the page directly rather than through goToPage, so it skips goToPage's check for
        // an unchanged index.
        openPage(getCurrentPage());
    }

    private void observeViewModels() {
        if(getActivity() != null) {
            // Scoped to the activity, so the titles list and its error listener are shared with
            // the host; the content model below is scoped to this fragment.
            EducationTitlesViewModel titlesModel = ViewModelProviders.of(getActivity()).get(EducationTitlesViewModel.class);
            titlesModel.setErrorListener(new EducationTitlesViewModel.ErrorListener() {
                @Override
                public void onError(WebServiceFailedException error) {
                    showServiceError(error);
                }
            });
            observeTitle();
        }
        EducationViewModel preloadModel = ViewModelProviders.of(this).get(EducationViewModel.class);
        preloadModel.setErrorListener((new EducationViewModel.ErrorListener() {
            @Override
            public void onError(WebServiceFailedException error) {
                showServiceError(error);
            }
        }));

        observeBook();
    }

    private void observeBook() {
        LiveData<EducationChapter> observed = null;
        EducationViewModel viewModel = ViewModelProviders.of(this).get(EducationViewModel.class);
        // The encounter context is preferred when it is present; with neither context nothing is
        // observed.
        if(encounterContext != null) {
            observed = viewModel.getContent(titleId, encounterContext);
        } else if(patientContext != null) {
            observed = viewModel.getContent(titleId, patientContext);
        }

        if(observed != null) {
            // Observation follows this fragment's lifecycle; a value that is already loaded is
            // also applied right away.
            observed.observe(this, completionObserver);
            if(observed.getValue() != null) {
                setBook(observed.getValue());
            }
        }
    }

    private void observeTitle() {
        if(getActivity() == null) {
            return;
        }
        EducationTitlesViewModel titlesModel = ViewModelProviders.of(getActivity()).get(EducationTitlesViewModel.class);
        LiveData<ElementList> observed = null;
        if(encounterContext != null) {
            observed = titlesModel.getTitlesForEncounter(encounterContext);
        } else if(patientContext != null) {
            observed = titlesModel.getTitlesForPatient(patientContext);
        }

        if(observed != null) {
            observed.observe(this, titleObserver);
            if(observed.getValue() != null) {
                // findElement may not find titleId; setTitleInfo then stores null and
                // refreshIfReady keeps waiting.
                setTitleInfo(observed.getValue().findElement(titleId));
            }
        }
    }

    @Nullable
    private PatientContext getActivePatientContext() {
        // An encounter context is returned as the patient context, so theming and page loads work
        // the same in both modes.
        if(encounterContext != null) {
            return encounterContext;
        }
        if(patientContext != null) {
            return patientContext;
        }
        return null;
    }

    private void openPage(EducationElement page){
        PatientContext patientContext = getActivePatientContext();
        if(patientContext == null || page == null) {
            return;
        }
        // Build arguments to launch page
        String statusCode = ReadStatus.getStatusCode(page.getStatus());
        List<Parameter> params = new ArrayList<>();
        params.add(new Parameter("iedID", page.getElementId()));
        // We use options set 2 if encounter context, set 0 if just patient context
        params.add(new Parameter("ResponseButtonStyle", encounterContext == null ? "0" : "2"));
        params.add(new Parameter("PointStatus", statusCode));
        MyChartWebArgs args = new MyChartWebArgs(patientContext, patientContext, "patienteducation", params);
        webViewFragment.launchPage(args);
    }

    /**
     * Launches the table of contents dialog. Note that this will not do anything if the title is not yet loaded.
     */
    private void showTableOfContents() {
        if(titleInfo == null) {
            return;
        }
        PatientContext ctx;
        // Tells the dialog whether it was opened for an encounter.
        boolean hasEncounter = false;
        if(encounterContext != null) {
            ctx = encounterContext;
            hasEncounter = true;
        } else {
            ctx = patientContext;
        }

        TableOfContentsDialog dialog = TableOfContentsDialog.newInstance(ctx, hasEncounter);
        dialog.show(getChildFragmentManager(), "TableOfContents");
    }

    private void dismissTableOfContents() {
        TableOfContentsDialog dialog = (TableOfContentsDialog) getChildFragmentManager().findFragmentByTag("TableOfContents");
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    private void maybeShowTableOfContents() {
        // The contents dialog opens by itself only for encounters.
        if(encounterContext == null) {
            return;
        }

        EducationChapter progressInfo = getProgressInfo();
        if(titleInfo == null || progressInfo == null) {
            return;
        }

        // Automatically show ToC if we haven't visited any pages yet, and the book has multiple pages
        if(titleInfo.getPosition() < 0 && !progressInfo.hasReadElements() && progressInfo.getAllPoints().size() > 1) {
            showTableOfContents();
        }
    }

    /**
     * Matches on the element key, not the element ID; the boxed Integer return allows null when no
     * page matches or no book is loaded.
     */
    private Integer findPageIndex(String elementKey) {
        if(book != null) {
            List<EducationElement> list = book.getAllPoints();
            for(int i = 0; i < list.size(); i++) {
                if(StringUtils.isEqual(list.get(i).getElementKey(), elementKey)) {
                    return i;
                }
            }
        }

        return null;
    }

    @Override
    public EducationTitle getToc() {
        return titleInfo;
    }

    @Override
    public void onItemSelected(String id) {
        // Unknown keys are ignored, but the dialog is closed in every case.
        Integer index = findPageIndex(id);
        if(index != null) {
            goToPage(index);
        }
        dismissTableOfContents();
    }

    @Override
    public EducationChapter getProgressInfo() {
        return book;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the loading view and hides the controls until the page has loaded, then subscribes
        // to the view models again.
        pageEndHandled = false;
        loadingView.setVisibility(View.VISIBLE);
        setControlsVisible(true);
        observeViewModels();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(readingTracker != null) {
            // Go ahead and send stats now if there's an encounter
            readingTracker.flushNow();
        }


        // Pause any video or audio elements we have running
        if(webViewFragment != null) {
            webViewFragment.runJavascript("$$WP.Education.Utilities.PauseMedia()", null);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so the same page reopens after the fragment is recreated.
        outState.putInt(KEY_CURRENT_INDEX, currentIndex);
    }

    @Override
    public void onPageEnded() {
        if(loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // Page-end setup runs only once per page shown, even if the web view reports several page
        // ends.
        if(!pageEndHandled) {
            pageEndHandled = true;
            updatePageIndicator(currentIndex, true);
            setNavigationEnabled(true);
            maybeShowTableOfContents();
        }
    }

    @Override
    public void onPageStarted(String s) {
        if(loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMyChartLogout() {
        // Intentional stub
    }

    @Override
    public void onError() {
        // Intentional stub
    }

    @Override
    public void onClose() {
        // Intentional stub
    }

    private static final String KEY_CURRENT_INDEX = "BookFragment.KEY_CURRENT_INDEX";
    private static final String KEY_TITLE_ID = "BookFragment.KEY_TITLE_ID";
    private static final String KEY_PATIENT_CONTEXT = "BookFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = "BookFragment.KEY_ENCOUNTER_CONTEXT";

    /**
     * Null values are ignored, so a loaded book is never replaced by null.
     */
    private Observer<EducationChapter> completionObserver = new Observer<EducationChapter>() {
        @Override
        public void onChanged(@Nullable EducationChapter educationChapter) {
            if(educationChapter != null) {
                setBook(educationChapter);
            }
        }
    };

    /**
     * Each new titles list looks the title up again by titleId and passes it to setTitleInfo,
     * which may trigger a refresh.
     */
    private Observer<ElementList> titleObserver = new Observer<ElementList>() {
        @Override
        public void onChanged(@Nullable ElementList titles) {
            if(titles != null) {
                setTitleInfo(titles.findElement(titleId));
            }
        }
    };
}
