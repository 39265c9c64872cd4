/*
 * Stand-in for the status listener of a program that embeds this framework: its PDMService subclass, registered for
 * service type 101 (sync). It records and prints each status event it gets, as "<status> <result> <source key>".
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.samsung.android.scloud.framework.PDMService;

import java.util.ArrayList;
import java.util.List;

public class EventService extends PDMService {

    public final List<String> events = new ArrayList<>();

    @Override
    public String getTag() {
        return "HostEventService";
    }

    @Override
    public int[] getTargetEventServiceCodes() {
        return new int[] {101};
    }

    @Override
    public void onEventReceived(int serviceType, int status, int rCode, Message msg) {
        String e = status + " " + rCode + " " + msg.obj;
        System.out.println("event " + serviceType + ": " + e);
        events.add(e);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Runs the main looper, where the events are delivered, until count events with this status came (60 s at most). */
    public List<String> await(int status, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (events.stream().filter(e -> e.startsWith(status + " ")).count() >= count) break;
        }
        return events;
    }
}
