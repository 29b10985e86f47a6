/*
 * Adds nothing but a private constructor; callers use the inherited statics.
 */
package epic.mychart.android.library.general;

/**
 * {@link PatientContext2} under the name some views use: the organization's instruction texts.
 */
public class PatientContext extends PatientContext2
{
    private PatientContext() {
    }
}
