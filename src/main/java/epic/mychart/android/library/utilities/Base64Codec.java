package epic.mychart.android.library.utilities;

public class Base64Codec {

}
