package epic.mychart.android.library.healthsummary;

/**
 * The reply of the Screenings service: the screenings the patient can view.
 */
public class ScreeningList
{
}
