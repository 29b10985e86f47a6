/*
 * Gson-mapped node of an education tree. Its type comes from its key through ElementType2, and its
 * read status is the last entry of its status list. Chapters build wrapper elements with the
 * package-private constructor and addChild. Progress counts only direct child Points, as completed
 * over total. A Point is complete once its latest status is Done, a Title when its flag is set,
 * and other types when all their children are complete, or by their own status when they have
 * none.
 */
package com.brivitra.patientengagement.education.d;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.education.b.ElementType2;
import com.brivitra.patientengagement.education.b.ReadStatus;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EducationElement {

    /**
     * Strings start empty, so the non-null getters have a value even if the JSON lacks the field.
     */
    @SerializedName("ElementId")
    @NonNull
    private String elementId = "";

    @SerializedName("EncryptedElementId")
    @NonNull
    private String encryptedElementId = "";

    /**
     * May be null; ElementType2 then treats the element as a Title.
     */
    @SerializedName("ElementKey")
    @Nullable
    private String elementKey;

    @SerializedName("DisplayName")
    @NonNull
    private String displayName = "";

    @SerializedName("ChildEducationElements")
    @Nullable
    private List<EducationElement> childElements;

    /**
     * Ordered history; getStatus reads only its last entry.
     */
    @SerializedName("StatusList")
    @NonNull
    private List<ElementStatus> statusList = new ArrayList<>();

    /**
     * Consulted only for Title elements, in isComplete and in getStatus when no statuses exist.
     */
    @SerializedName("IsTitleComplete")
    private boolean titleComplete;

    /**
     * For internal wrappers.
     */
    EducationElement() {

    }

    /**
     * For internal wrappers.
     */
    EducationElement(@NonNull String title) {
        displayName = title;
    }

    private int countPoints() {
        if (childElements == null || childElements.size() == 0) {
            return 0;
        }
        int sum = 0;
        for (EducationElement cur: childElements) {
            if (cur.getType() == ElementType2.Point) {
                sum += 1;
            }
        }
        return sum;
    }

    private int countCompletedPoints() {
        if (childElements == null || childElements.size() == 0) {
            return 0;
        }
        int sum = 0;
        for (EducationElement cur: childElements) {
            if (cur.getType() == ElementType2.Point) {
                if (cur.isComplete()) {
                    sum += 1;
                }
            }
        }
        return sum;
    }

    /**
     * @return True if all required pieces of this element are complete.
     */
    private boolean isComplete() {
        switch (getType()) {
            case Title:
                if (titleComplete) {
                    return true;
                }
                break;
            case Point:
                if (getStatus() == ReadStatus.Done) {
                    return true;
                }
                break;
            default:
                // Topic headers should be completed if all relevant descendants are complete.
                if (childElements == null || childElements.size() == 0) {
                    return getStatus() == ReadStatus.Done;
                } else {
                    // A single incomplete child makes the whole element incomplete, and the check
                    // recurses through nested children.
                    for (EducationElement cur : childElements) {
                        if (!cur.isComplete()) {
                            return false;
                        }
                    }
                    return true;
                }
        }
        return false;
    }

    @NonNull
    public String getElementId() {
        return elementId;
    }

    /**
     * Creates the list lazily because JSON without children leaves it null.
     */
    void addChild(EducationElement child) {
        if (childElements == null) {
            childElements = new ArrayList<>();
        }
        childElements.add(child);
    }

    @NonNull
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public List<EducationElement> getChildElements() {
        return childElements;
    }

    @Nullable
    public String getElementKey() {
        return elementKey;
    }

    @NonNull
    public List<ElementStatus> getStatusList() {
        return statusList;
    }

    /**
     * @return The type of the element as determined by its key.
     */
    public @NonNull ElementType2 getType() {
        return ElementType2.fromElement(this);
    }

    /**
     * @return The status of the element. If the element has no statuses, returns unread.
     */
    public ReadStatus getStatus() {
        // With no statuses, a Title whose IsTitleComplete is true counts as Done, while a Point
        // with an empty list is Unread.
        if (statusList.size() == 0) {
            if (getType() == ElementType2.Title && titleComplete) {
                return ReadStatus.Done;
            }
            return ReadStatus.Unread;
        }
        return statusList.get(statusList.size() - 1).getStatus();
    }

    boolean hasChildren() {
        return childElements != null && childElements.size() > 0;
    }

    /**
     * Calculates the progress of this element as a number from 0-1.
     * Progress based on the ratio of points completed out of total points.
     * @return Progress from 0 to completely done.
     */
    public float getProgress() {
        // Four child Points with three Done give 0.75; with no child Points, even if Topics are
        // present, the result is 0 rather than a division by zero.
        int numPoints = countPoints();
        if (numPoints == 0) {
            return 0;
        }
        return (float) countCompletedPoints() / numPoints;
    }

}
