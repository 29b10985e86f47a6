/*
 * Draws one category's progress cell: a progress bar, a completed-of-total fraction with a spoken
 * label, a category title, a watermark and a due-today badge. The adapter calls bind with the
 * TaskProgress first, then setTitle, setWatermark and setDueToday. All four must run on each bind
 * to fully refresh a recycled holder. Colors are fixed values rather than theme colors.
 */
package com.brivitra.patientengagement.todo.progress;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TaskProgress;
import com.brivitra.patientengagement.todo.shared.ProgressBar;

import java.text.NumberFormat;

public class ProgressCellViewHolder extends BaseProgressViewHolder<TaskProgress> {

    /**
     * Passed to ProgressBar.setColors in the constructor together with light gray and FILL_COLOR.
     */
    private static final int LIGHT_FILL_COLOR = Color.rgb(222, 245, 226);
    private static final int FILL_COLOR = Color.rgb(83, 204, 110);
    private TextView dueTodayText;
    private LinearLayout dueTodayContainer;
    private TextView fractionText;
    private TextView titleText;
    private ImageView watermarkImage;
    private ProgressBar progressBar;


    public ProgressCellViewHolder(View itemView) {
        super(itemView);
        itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_coloritembackground_light));
        // Initialize UI Elements
        dueTodayContainer = itemView.findViewById(R.id.wp_todo_progress_cell_due_today);
        dueTodayText = itemView.findViewById(R.id.wp_progress_cell_due_today_text);
        fractionText = itemView.findViewById(R.id.wp_todo_progress_fraction_text);
        titleText = itemView.findViewById(R.id.wp_todo_progress_title_category);
        watermarkImage = itemView.findViewById(R.id.wp_todo_progress_category_watermark_image);
        progressBar = itemView.findViewById(R.id.wp_todo_progress_cell_progress_bar);
        progressBar.setColors(Color.LTGRAY, LIGHT_FILL_COLOR, FILL_COLOR);

    }

    private String formatFraction(TaskProgress progress){
        // The completed and total counts are formatted by StringUtils.getFractionString.
        return StringUtils.getFractionString(progress.getCompleteCount(), progress.getTotalCount());
    }

    private String formatAccessibilityLabel(TaskProgress progress) {
        // Supplies both counts as separate string arguments of a resource string, giving screen
        // readers words instead of the visible fraction text.
        return dueTodayText.getContext().getString(R.string.wp_todo_progress_completion_accessibility_label, String.valueOf(progress.getCompleteCount()), String.valueOf(progress.getTotalCount()));
    }

    private String getCategoryTitle(TaskProgress progress) {
        Context context = titleText.getContext();
        String toReturn;
        // GENERIC and any category not listed here fall through to the general title.
        switch (progress.getContentType()) {
            case OVERALL:
                toReturn = context.getResources().getString(R.string.wp_todo_progress_title_category_overall);
                break;
            case MAR:
                toReturn = context.getResources().getString(R.string.wp_todo_progress_title_category_medications);
                break;
            case FLOWSHEET:
                toReturn = context.getResources().getString(R.string.wp_todo_progress_title_category_flowsheets);
                break;
            case EDUCATION:
                toReturn = context.getResources().getString(R.string.wp_todo_progress_title_category_education);
                break;
            case QUESTIONNAIRE:
                toReturn = context.getResources().getString(R.string.wp_todo_progress_title_category_questionnaires);
                break;
            default:
                toReturn = context.getResources().getString(R.string.wp_todo_progress_title_category_general);
                break;
        }
        return toReturn;
    }

    public void setWatermark(int resId){
        watermarkImage.setImageResource(resId);
    }

    @Override
    public void bind(TaskProgress progress) {
        // The bar is updated before the empty check, so a category with no tasks still gets its
        // fraction applied.
        progressBar.setPercent(progress.getProgressFraction());
        // With a total of zero, a fixed message replaces the fraction and both texts turn light
        // gray. Otherwise both are reset to black, which undoes the gray left by an earlier bind
        // of this recycled holder.
        if(progress.getTotalCount() == 0){
            fractionText.setText(R.string.wp_todo_progress_subtitle_no_tasks);
            fractionText.setTextColor(Color.LTGRAY);
            titleText.setTextColor(Color.LTGRAY);
        } else {
            fractionText.setText(formatFraction(progress));
            fractionText.setContentDescription(formatAccessibilityLabel(progress));
            titleText.setTextColor(Color.BLACK);
            fractionText.setTextColor(Color.BLACK);
        }

    }

    public void setDueToday(int due){
        if(due > 0) {
            // NumberFormat.getInstance follows the default locale, so a count of 1234 appears with
            // that locale's grouping, for example as 1,234.
            final NumberFormat nf = NumberFormat.getInstance();
            String text = dueTodayText.getContext().getString(R.string.wp_todo_progress_tasks_due_today, nf.format(due));
            dueTodayText.setText(text);
            // Restores wrap-content size, because a recycled holder may still carry the zero-size
            // params from an earlier bind.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            dueTodayContainer.setVisibility(View.VISIBLE);
            dueTodayContainer.setLayoutParams(params);
        } else {
            // Hide and make layout small
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,0);
            // INVISIBLE alone would still reserve the badge's space. The zero-size params collapse
            // it so the row does not keep an empty gap.
            dueTodayContainer.setLayoutParams(params);
            dueTodayContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void setTitle(TaskProgress progress) {
        titleText.setText(getCategoryTitle(progress));
    }
}
