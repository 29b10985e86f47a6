/*
 * Adds to IWPAlert a letter count returned as a primitive int, so it is never null.
 */
package epic.mychart.android.library.api.alerts;

/**
 * Alert about new financial assistance letters, with the details the server sent for it.
 */
public interface IWPNewFinancialAssistanceLettersAlert extends IWPAlert {
    int getLettersCount();
}
