/*
 * Common base that MedicationsAdapter casts every holder to; T names the item each subclass binds.
 */
package com.brivitra.patientengagement.medications.viewholder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    BaseViewHolder(@NonNull View cellView){
        super(cellView);
    }

}
