package epic.mychart.android.library.api.general;

public interface IWPProvider {

}
