/*
 * Holds the resource names of a step's view and texts, read by Gson or from a Parcel, and resolves
 * them against a Context while the tutorial shows. A name with no matching resource gives
 * View.NO_ID for the view, which makes shouldHighlightView false, and null for the text. Text
 * replacement runs in two passes: first the controller's global map, then this step's own map,
 * which is set in code and carried only through the Parcel.
 */
package com.brivitra.patientengagement.core.ui.tutorials;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * One step of a coach-mark tutorial: a text, shown next to the view it explains. The view and
 * the texts are named by their resource names (see {@link PETutorialUIModel}).
 */
public class PETutorialStepUIModel implements Parcelable {

    @SerializedName("ViewId")
    private String _viewIdName;

    @SerializedName("Text")
    private String _textName;

    @SerializedName("ProxyText")
    private String _proxyTextName;

    /**
     * Transient, so Gson neither reads nor writes it; it is set through setReplacementMap and kept
     * across a Parcel.
     */
    @Nullable
    private transient HashMap<String, CharSequence> _replacementMap;

    protected PETutorialStepUIModel(Parcel in) {
        _viewIdName = in.readString();
        _textName = in.readString();
        _proxyTextName = in.readString();
        int replacementCount = in.readInt();
        // A count of -1 stands for a null map, so a null map and an empty map each come back as
        // they went in.
        if (replacementCount >= 0) {
            _replacementMap = new HashMap<>();
            for (int i = 0; i < replacementCount; i++) {
                // Values come back as plain Strings, so any styling in a CharSequence value is
                // lost in the Parcel.
                _replacementMap.put(in.readString(), in.readString());
            }
        }
    }

    /**
     * @param replacementMap Texts to put in place of their keys in the step's text.
     */
    void setReplacementMap(@Nullable HashMap<String, CharSequence> replacementMap) {
        _replacementMap = replacementMap;
    }

    /**
     * @param context Context to resolve the view's id name in.
     * @return The id of the view this step highlights, or View.NO_ID if it names none.
     */
    int getViewId(@NonNull Context context) {
        if (StringUtils.isNullOrWhiteSpace(_viewIdName)) {
            return View.NO_ID;
        }
        int id = context.getResources().getIdentifier(_viewIdName, "id", context.getPackageName());
        // getIdentifier returns 0 for a name with no matching id, which is mapped to NO_ID just
        // like a blank name.
        return id == 0 ? View.NO_ID : id;
    }

    /**
     * @param context Context to resolve the view's id name in.
     * @return True if this step highlights a view.
     */
    boolean shouldHighlightView(@NonNull Context context) {
        return getViewId(context) != View.NO_ID;
    }

    /**
     * Gets the step's text, the proxy text when the patient is not the user and the step has one,
     * with the keys of the step's and the host's replacement maps replaced by their values.
     *
     * @param context        Context to resolve the text's resource name in.
     * @param patientContext The patient the tutorial is shown for.
     * @return The text, or null if the step names no existing string.
     */
    @Nullable
    CharSequence getTutorialText(@NonNull Context context, @Nullable PatientContext patientContext) {
        String name = _textName;
        // The proxy text is used only when the patient is a proxy and the step names one;
        // otherwise the normal text stays.
        if (patientContext != null && patientContext.isPatientProxy() && !StringUtils.isNullOrWhiteSpace(_proxyTextName)) {
            name = _proxyTextName;
        }
        if (StringUtils.isNullOrWhiteSpace(name)) {
            return null;
        }
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (resId == 0) {
            return null;
        }
        String text = context.getString(resId);
        // The order matters: with global {A} set to "{B} list" and step {B} set to "the", the text
        // "See {A}" becomes "See the list".
        text = replace(text, PETutorialController.getGlobalReplacementMap());
        return replace(text, _replacementMap);
    }

    /**
     * Replaces every occurrence of each key and skips null keys and values; HashMap order is not
     * fixed, so keys that overlap may be replaced in any order.
     */
    private static String replace(String text, @Nullable Map<String, CharSequence> replacementMap) {
        if (replacementMap != null) {
            for (Map.Entry<String, CharSequence> entry : replacementMap.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    text = text.replace(entry.getKey(), entry.getValue());
                }
            }
        }
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_viewIdName);
        dest.writeString(_textName);
        dest.writeString(_proxyTextName);
        if (_replacementMap == null) {
            // Writes -1 for a null map so the constructor can tell it from an empty one, then
            // writes each key before its value.
            dest.writeInt(-1);
        } else {
            dest.writeInt(_replacementMap.size());
            for (Map.Entry<String, CharSequence> entry : _replacementMap.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue() == null ? null : entry.getValue().toString());
            }
        }
    }

    public static final Creator<PETutorialStepUIModel> CREATOR = new Creator<PETutorialStepUIModel>() {
        @Override
        public PETutorialStepUIModel createFromParcel(Parcel in) {
            return new PETutorialStepUIModel(in);
        }

        @Override
        public PETutorialStepUIModel[] newArray(int size) {
            return new PETutorialStepUIModel[size];
        }
    };
}
