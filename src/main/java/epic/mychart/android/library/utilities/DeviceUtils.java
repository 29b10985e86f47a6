package epic.mychart.android.library.utilities;

public class DeviceUtils {
public enum OptionsType { ALL_HARDWARE_PRESENT }
public interface FileSaveCallback {}
}
