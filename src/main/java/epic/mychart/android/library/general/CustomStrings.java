/*
 * Gives static access to the instruction texts under another name; it adds only getString, and the
 * private constructor blocks instances.
 */
package epic.mychart.android.library.general;

import android.content.Context;

/**
 * The organization's instruction texts of {@link PatientContext2}, read as custom strings.
 */
public class CustomStrings extends PatientContext2
{
    private CustomStrings() {
    }

    /** Same as {@link PatientContext2#getInstructionText(Context, InstructionType)}. */
    public static String getString(Context context, InstructionType type) {
        return getInstructionText(context, type);
    }
}
