/*
 * Stand-in for the older relay service, a system app's bound service for action
 * com.sec.android.samsungcloudsync.AccessToken (IsCloudRemoteService). getAuthInformation answers from the same
 * relay.* system properties and signed-in account as RelayProvider. install() makes the phone list it as a system
 * service and binds it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;

import com.sec.android.sCloudRelayData.RemoteService.AuthInformation;
import com.sec.android.sCloudRelayData.RemoteService.IsCloudRemoteService;

public class OldRelayService extends Service {

    public static final String ACTION = "com.sec.android.samsungcloudsync.AccessToken";

    private final IsCloudRemoteService.Stub binder = new IsCloudRemoteService.Stub() {
        @Override
        public AuthInformation getAuthInformation(boolean refresh) {
            Parcel p = Parcel.obtain();
            p.writeInt(Integer.parseInt(System.getProperty("relay.status", "0")));
            p.writeInt(0);
            p.writeString(null);
            p.writeString(RelayProvider.userId());
            p.writeString(System.getProperty("relay.regId", "reg1"));
            p.writeString(System.getProperty("relay.accessToken", "token1"));
            p.writeString(System.getProperty("relay.baseUrl"));
            p.writeString(null);
            p.setDataPosition(0);
            AuthInformation info = AuthInformation.CREATOR.createFromParcel(p);
            p.recycle();
            return info;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static void install(Application app) {
        ComponentName name = new ComponentName("com.sec.android.sCloudRelayData", OldRelayService.class.getName());
        ServiceInfo si = new ServiceInfo();
        si.packageName = name.getPackageName();
        si.name = name.getClassName();
        si.applicationInfo = new ApplicationInfo();
        si.applicationInfo.packageName = si.packageName;
        si.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).addOrUpdateService(si);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(name, new OldRelayService().onBind(null));
    }
}
