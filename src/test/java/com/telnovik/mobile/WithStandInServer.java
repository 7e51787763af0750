package com.telnovik.mobile;

import android.content.Context;

import com.telnovik.mobile.start.StandInServerProcess;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests whose app talks to the stand-in server: it runs for the test class.
 */
public abstract class WithStandInServer {
    private static StandInServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServerProcess();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
