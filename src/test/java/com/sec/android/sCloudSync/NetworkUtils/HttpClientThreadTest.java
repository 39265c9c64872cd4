package com.sec.android.sCloudSync.NetworkUtils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudServer;

/** A request that close() ended before its reply: the reply is reported cancelled and its connection goes back. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientThreadTest {

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aRequestClosedBeforeItsReplyGivesItsConnectionBack() {
        HttpParams params = new BasicHttpParams();
        // A two-second limit on waiting for a free pooled connection makes a leaked connection
        // fail the third request quickly instead of blocking the test.
        ConnManagerParams.setTimeout(params, 2000);
        SchemeRegistry schemes = new SchemeRegistry();
        // The 80 here is only the scheme's default port. The server's URL carries its own port.
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        HttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
        List<Integer> outcomes = new ArrayList<>();
        // The pool lends two connections to a route: a third request gets one only if the others came back.
        for (int i = 0; i < 3; i++) {
            HttpClientThread request = new HttpClientThread(new HttpGet(server.baseUrl() + "/kvs/timestamp"), client,
                    msg -> outcomes.add(msg.arg1), "r" + i);
            // close() before run() puts each request in the cancelled state under test. run() then
            // executes on this thread, so the callback has fired before the next iteration borrows
            // a connection.
            request.close();
            request.run();
        }
        assertEquals(Arrays.asList(2, 2, 2), outcomes);
    }
}
