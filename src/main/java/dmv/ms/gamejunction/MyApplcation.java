/*
 * Keeps a static reference to the running Application, set in onCreate, for code without its own
 * Context such as MyExceptionHandler, and initializes the Audience Network ads SDK.
 */
package dmv.ms.gamejunction;

import android.app.Application;
import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;

public class MyApplcation extends Application {

    public static MyApplcation instance;

    public void onCreate() {
        super.onCreate();
        instance = this;

        // Initialize the Audience Network SDK
        AudienceNetworkAds.initialize(this);
    }

    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }


    public static MyApplcation getInstance() {
        return instance;
    }
}
