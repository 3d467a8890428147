package com.meldetor.noism;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnSavedCategoryAndKeepsTheChoice() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Spinner spinner = activity.findViewById(R.id.categorySpinner);
        ListView list = activity.findViewById(R.id.trackListView);

        assertEquals("Rain", spinner.getSelectedItem().toString());
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Not playing", text(activity, R.id.nowPlayingText));
        assertEquals("Select a track", text(activity, R.id.statusText));
        assertEquals("Volume: 30%", text(activity, R.id.volumeValueText));

        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();

        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Ocean", ((Spinner) reopened.findViewById(R.id.categorySpinner)).getSelectedItem().toString());
        assertEquals(4, ((ListView) reopened.findViewById(R.id.trackListView)).getAdapter().getCount());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
