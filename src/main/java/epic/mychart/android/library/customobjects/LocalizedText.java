package epic.mychart.android.library.customobjects;

public class LocalizedText {

}
