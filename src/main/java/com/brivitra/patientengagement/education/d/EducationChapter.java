package com.brivitra.patientengagement.education.d;

import android.content.Context;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.b.ElementType2;
import com.brivitra.patientengagement.education.b.ReadStatus;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped chapter whose top-level children are Topics and Points. Derived lists are cached on
 * first use.
 */
public class EducationChapter {

    @SerializedName("ChildEducationElements")
    private List<EducationElement> children;

    // Cache the following fields so they don't get recalculated every time
    private List<EducationElement> topicSections;
    private List<EducationElement> allPoints;

    public List<EducationElement> getChildren()
    {
        return children;
    }

    /**
     * Returns the elements in the chapter organized by topics, which each contain child point elements.
     * The logic this implements is: Go through the top-level children of the chapter, finding all Topics with children.
     * Any Points found directly under the chapter are gathered together into the "Other" topic.
     */
    public List<EducationElement> getTopicSections(@Nullable Context context) {
        // Built only once, so the context passed on the first call fixes the Other header, and
        // later changes to children are not reflected. A null context gives an empty header.
        if (topicSections == null) {
            topicSections = new ArrayList<>();
            EducationElement otherPoints;
            String otherTopicHeader = "";
            if (context != null) {
                otherTopicHeader = context.getString(R.string.wp_education_chapter_section_header_other_topics);
            }

            // The synthetic Other element has no key, so its own type is Title.
            otherPoints = new EducationElement(otherTopicHeader);

            // Build up the topic sections. They'll be elements, but their children will be the points instead.
            if (getChildren() != null) {
                for (EducationElement element : getChildren()) {
                    switch (element.getType()) {
                        case Point:
                            otherPoints.addChild(element);
                            break;
                        case Topic:
                            // Topics with no children are left out entirely.
                            if (element.hasChildren()) {
                                topicSections.add(element);
                            }
                            break;
                        case Unknown:
                        case Title:
                        default:
                            break;
                    }
                }
                // throw the "Other" topic in if it has any points in it.
                if (otherPoints.hasChildren()) {
                    // Other always comes after every real topic.
                    topicSections.add(otherPoints);
                }
            }
        }
        return topicSections;
    }

    /**
     * Returns all elements within the chapter that are of type Point.
     * @return List of elements in the chapter.
     */
    public List<EducationElement> getAllPoints() {
        // Cached after the first call, like topicSections.
        if (allPoints == null) {
            allPoints = new ArrayList<>();
            if (getChildren() != null) {
                List<EducationElement> pointsInTitle = new ArrayList<>();
                for (EducationElement tier1Element : getChildren()) {
                    switch (tier1Element.getType()) {
                        case Point:
                            pointsInTitle.add(tier1Element);
                            break;
                        case Topic:
                            // Only one level below a Topic is searched; points nested deeper are
                            // not collected.
                            if (tier1Element.getChildElements() != null) {
                                for (EducationElement tier2Element : tier1Element.getChildElements()) {
                                    if (tier2Element.getType() == ElementType2.Point) {
                                        allPoints.add(tier2Element);
                                    }
                                }
                            }
                            break;
                    }
                }

                // Points directly under the chapter come after the points within topics.
                allPoints.addAll(pointsInTitle);
            }
        }
        return allPoints;
    }

    /**
     * True when any point has a status other than Unread.
     */
    public boolean hasReadElements() {
        List<EducationElement> allPoints = getAllPoints();
        for (EducationElement element: allPoints) {
            if (element.getStatus() != ReadStatus.Unread) {
                return true;
            }
        }
        return false;
    }
}
