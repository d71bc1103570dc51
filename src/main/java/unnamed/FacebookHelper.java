package unnamed;

import com.facebook.FacebookSdk;

// Facebook app events need the Facebook SDK set up first (the sign-in screen does that).
public class FacebookHelper {

    public static boolean isEnabled() {
        return FacebookSdk.isInitialized();
    }
}
