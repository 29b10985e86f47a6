/*
 * Adds to IWPAlert four visit details, none with stated nullability: a date as IWPFormattedDate
 * and three strings.
 */
package epic.mychart.android.library.api.alerts;

/**
 * Alert about visit summary, with the details the server sent for it.
 */
public interface IWPVisitSummaryAlert extends IWPAlert {
    String getVisitDAT();
    IWPFormattedDate getVisitDate();
    String getProviderName();
    String getVisitType();
}
