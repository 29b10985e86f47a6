/*
 * Plain JUnit tests, without Robolectric, that parse ProblemListResponse JSON with a default Gson
 * and check the mapped fields. One covers two problems with and without optional flags, the other
 * a response with no Problems key.
 */
package com.brivitra.patientengagement.problemlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.problemlist.model.ProblemItem;
import com.brivitra.patientengagement.problemlist.model.ProblemListResponse;
import com.google.gson.Gson;

import org.junit.Test;

/**
 * The encounter problem list response carries the problems with their principal flag and education ID.
 */
public class ProblemListResponseTest {

    @Test
    public void problemsAreReadFromTheResponse() {
        // The second problem leaves out IsPrincipal, which reads as false below.
        ProblemListResponse response = new Gson().fromJson("{\"Problems\":["
                + "{\"ID\":\"12\",\"Name\":\"Pneumonia\",\"IsPrincipal\":true,\"HasEducationSource\":true},"
                + "{\"ID\":\"13\",\"Name\":\"Asthma\"}]}", ProblemListResponse.class);

        ProblemItem[] problems = response.getProblems();
        assertEquals(2, problems.length);
        assertEquals("Pneumonia", problems[0].getName());
        assertTrue(problems[0].isPrincipal());
        assertTrue(problems[0].hasEducationSource());
        // The inline education context ID equals the problem's ID, 12 here.
        assertEquals("12", problems[0].getInlineEducationContextID());
        assertFalse(problems[1].isPrincipal());
    }

    @Test
    public void aResponseWithoutProblemsIsEmpty() {
        // With no Problems key, getProblems returns an empty array rather than null, so its length
        // can be read directly.
        assertEquals(0, new Gson().fromJson("{}", ProblemListResponse.class).getProblems().length);
    }
}
