package epic.mychart.android.library.webapp;

public class WebRequestHelper {
public interface UrlCreationListener {}
public static class LoginTokenResult {}
}
