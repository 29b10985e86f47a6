package epic.mychart.android.library.appointments.viewmodels;

/**
 * Implemented by the object that receives the events of appointment list sections. Each section
 * defines its own sub-interface (for example FutureSectionViewModel.FutureSectionDelegate) and
 * keeps a delegate only if it implements that one.
 */
public interface SectionDelegate {
}
