/*
 * Shows one After Visit Summary PDF, passed as a file Uri in the intent, inside an AvsPdfFragment
 * placed in wp_frame. makeAvsPdfIntent turns the PDF bytes into that Uri and adds the file name.
 * onInitialize reads both back, setupViews shows the fragment or a failure message, and onDestroy
 * deletes the file once the activity is finishing. Nothing is requested or saved, because the
 * intent holds everything the screen needs.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.AvsPdf;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.fragments.PdfBaseFragment;
import epic.mychart.android.library.general.PatientContext2;

import java.io.File;

/**
 * This activity displays a single After Visit Summary PDF.
 */
public class AppointmentAvsPdfActivity extends TitledMyChartActivity implements PdfBaseFragment.ContentReadyListener
{
    private AvsPdfFragment pdfFragment;
    private Uri pdfUri;
    private String pdfFilename;

    public static Intent makeAvsPdfIntent(Context context, AvsPdf avsPdf){
        Intent intent = new Intent(context, AppointmentAvsPdfActivity.class);
        // A null or zero-length byte array, or a conversion that yields no Uri, leaves both extras
        // out, and the activity then shows its failure message.
        if(avsPdf != null && avsPdf.getPdfData() != null && avsPdf.getPdfData().length > 0){
            Uri uri = AvsPdfFragment.uriFromBytes(avsPdf.getPdfData());
            //convert the PDF bytes into a Uri that represents it, so that it can be passed
            // across activities via intent
            if(uri != null){
                intent.putExtra("epic.mychart.android.library.appointments$avs_pdf_uri", uri);
                intent.putExtra("epic.mychart.android.library.appointments$avs_pdf_filename", avsPdf.getFileName());
            }
        }

        return intent;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        if(getIntent() != null){
            pdfFilename = getIntent().getStringExtra("epic.mychart.android.library.appointments$avs_pdf_filename");
            pdfUri = getIntent().getParcelableExtra("epic.mychart.android.library.appointments$avs_pdf_uri");
        }
        // Without a filename extra, the title is left unchanged at this point.
        if(pdfFilename != null){
            setTitle(pdfFilename);
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_apt_avs_pdf_activity;
    }

    @Override
    protected void setupViews()
    {
        TextView failedMessageText = (TextView) findViewById(R.id.wp_avs_pdf_failed);

        if (pdfUri != null)
        {
            // Reusing a restored fragment and the null check keep a recreation or a repeated
            // setupViews call from adding a second PDF fragment to wp_frame.
            if (pdfFragment == null && getSupportFragmentManager().findFragmentById(R.id.wp_frame) instanceof AvsPdfFragment) {
                pdfFragment = (AvsPdfFragment) getSupportFragmentManager().findFragmentById(R.id.wp_frame);
            }
            if(pdfFragment == null) {
                pdfFragment = AvsPdfFragment.newInstance(pdfUri);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.wp_frame, pdfFragment);
                transaction.commit();
            }

            failedMessageText.setVisibility(View.GONE);
        }
        else
        {
            // No Uri means the bytes were missing or could not be turned into a Uri.
            failedMessageText.setVisibility(View.VISIBLE);
        }

        setTitle(pdfFilename);
        ((TextView) findViewById(R.id.wp_avs_warning_message)).setText(PatientContext2.getInstructionText(this, PatientContext2.InstructionType.AvsPdfWarningHeader));
    }

    @Override
    protected void prepareData()
    {

    }

    @Override
    protected void onDataLoaded()
    {

    }

    @Override
    protected void saveState(Bundle savedInstanceState)
    {

    }

    @Override
    protected void loadState(Bundle savedInstanceState)
    {

    }

    /**
     * Reports nothing as loaded or displayed. Every visible part is set up in setupViews.
     */
    @Override
    protected boolean isLoading() {
        return false;
    }

    @Override
    protected boolean hasData() {
        return false;
    }


    @Override
    protected boolean accepts(Object response) {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected void onDestroy()
    {
        // The file is deleted only when the activity is finishing. A configuration change
        // therefore keeps the file for the recreated activity, which reads the same Uri from its
        // intent. The Uri's path is used as the file path.
        if (pdfUri != null && isFinishing())
        {
            new File(pdfUri.getPath()).delete();
        }

        super.onDestroy();
    }

    /**
     * The fragment's ready signal needs no action, because the views are final after setupViews.
     */
    @Override
    public void onContentReady() {
        //do nothing
    }
}
