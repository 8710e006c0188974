/*
 * Checks the home-screen widget under Robolectric by placing it through the shadow
 * AppWidgetManager, rendering its views and comparing texts, text colors and the intents its taps
 * start. The data comes from a JSON snapshot in the "CapacitorStorage" preferences under
 * "loopvia_widget_snapshot". The tests write it before placing a widget, or before pausing
 * MainActivity to refresh one already placed. With no snapshot the widget shows its empty-state
 * texts.
 */
package id.welnorex.via;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class LoopviaWidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * commit() writes synchronously, so the widget reads the new snapshot when it is placed or
     * refreshed right after this call.
     */
    private void snapshot(String json) {
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
            .putString("loopvia_widget_snapshot", json).commit();
    }

    /**
     * The view under id must be a TextView, or the cast throws.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void emptyStateAndTapsOpenTheApp() {
        // Robolectric gives each test a fresh application, so no snapshot exists here and the
        // empty state is shown.
        View v = widgets.getViewFor(widgets.createWidget(LoopviaWidgetProvider.class, R.layout.widget_loopvia));
        assertEquals("Belum ada pengingat", text(v, R.id.widgetReminderTitle));
        assertEquals("", text(v, R.id.widgetNotesCount));
        v.findViewById(R.id.widgetQuick).performClick();
        // getNextStartedActivity takes started intents in order, so each click must be read before
        // the next one.
        Intent quick = shadowOf(app).getNextStartedActivity();
        assertEquals("loopvia://widget/new-note", quick.getDataString());
        assertEquals(MainActivity.class.getName(), quick.getComponent().getClassName());
        v.performClick();
        assertEquals("loopvia://widget/open", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void snapshotTextsRepeatAndOverdue() {
        long hour = 3600_000L;
        // The reminder is 24 h minus 1 min old and repeats daily, so its next run is about one
        // minute from now. That is "Today", or "Tomorrow" just before midnight, shown in the
        // upcoming color.
        snapshot("{\"locale\":\"en\",\"notesCount\":7,\"nextReminder\":{\"title\":\"Gym\",\"at\":"
            + (System.currentTimeMillis() - 24 * hour + 60_000) + ",\"repeat\":\"daily\"}}");
        int id = widgets.createWidget(LoopviaWidgetProvider.class, R.layout.widget_loopvia);
        View v = widgets.getViewFor(id);
        assertEquals("7 notes", text(v, R.id.widgetNotesCount));
        assertEquals("Next reminder", text(v, R.id.widgetReminderLabel));
        assertEquals("Gym", text(v, R.id.widgetReminderTitle));
        assertTrue(text(v, R.id.widgetReminderTime).matches("(Today|Tomorrow) \\d\\d:\\d\\d"));
        assertEquals(Color.parseColor("#A78BFA"), ((TextView) v.findViewById(R.id.widgetReminderTime)).getCurrentTextColor());

        // A pause of the app refreshes the placed widget from the page's newest snapshot.
        snapshot("{\"locale\":\"id\",\"notesCount\":2,\"nextReminder\":{\"kind\":\"deadline\",\"at\":"
            + (System.currentTimeMillis() - hour) + "}}");
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        // The view is fetched again because the earlier one still shows the old texts.
        v = widgets.getViewFor(id);
        // Locale "id" switches to Indonesian; kind "deadline" changes the label; the missing title
        // falls back to "Tanpa judul"; a time one hour past with no repeat shows as overdue in
        // red.
        assertEquals("2 catatan", text(v, R.id.widgetNotesCount));
        assertEquals("Tenggat berikutnya", text(v, R.id.widgetReminderLabel));
        assertEquals("Tanpa judul", text(v, R.id.widgetReminderTitle));
        assertTrue(text(v, R.id.widgetReminderTime).startsWith("Terlambat · "));
        assertEquals(Color.parseColor("#F87171"), ((TextView) v.findViewById(R.id.widgetReminderTime)).getCurrentTextColor());
    }
}
