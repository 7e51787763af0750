package com.telnovik.mobile.ui;

import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;

import com.telnovik.mobile.R;
import com.telnovik.mobile.models.Application;
import com.telnovik.mobile.models.ViewPagerAdapter;
import com.telnovik.mobile.start.StandInServerProcess;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.telnovik.mobile.start.AppStart.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static StandInServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServerProcess();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private static ListAdapter page(MainTabActivity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        ViewPagerAdapter pages = (ViewPagerAdapter) pager.getAdapter();
        TwoWayGridView grid = (TwoWayGridView) pages.getItem(index).getView().findViewById(R.id.gridview);
        return grid.getAdapter();
    }

    @Test
    public void launcherOpensWithTwoPagesOfApps() throws Exception {
        final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        assertTrue(settleUntil(() -> page(activity, 1) != null, 10000));

        ListAdapter first = page(activity, 0);
        assertEquals(8, first.getCount());
        assertEquals("My Account", ((Application) first.getItem(0)).getName());
        ListAdapter second = page(activity, 1);
        assertEquals(5, second.getCount());
        assertEquals("Support", ((Application) second.getItem(0)).getName());
        assertEquals("Music", ((Application) second.getItem(4)).getName());
    }
}
