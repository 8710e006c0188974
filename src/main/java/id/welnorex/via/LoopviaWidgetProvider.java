/*
 * Renders the home-screen widget from a JSON snapshot kept in SharedPreferences. buildViews parses
 * the locale, notes count and next reminder, falling back to defaults on missing or broken JSON.
 * It then fills labels in English or Indonesian, rolls a past repeating reminder forward with
 * advancePast, formats the time with formatWhen and attaches two deep links. onUpdate and
 * updateAll both push one freshly built RemoteViews to each placed widget id.
 */
package id.welnorex.via;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Home-screen widget Loopvia. Data dibaca dari snapshot JSON yang disimpan di
 * SharedPreferences Capacitor; tombol-tombolnya membuka app lewat deep link.
 * Pengingat berulang yang sudah lewat dimajukan ke kejadian berikutnya.
 */
public class LoopviaWidgetProvider extends AppWidgetProvider {

    /**
     * The snapshot is read only from this file and key; if the writer uses another pair, the
     * widget shows its empty state.
     */
    private static final String PREFS = "CapacitorStorage";
    private static final String KEY = "loopvia_widget_snapshot";

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // Each id gets a RemoteViews built from the current preferences, not a cached one.
        for (int id : ids) mgr.updateAppWidget(id, buildViews(context));
    }

    /** Dipanggil MainActivity.onPause — pastikan tiap widget yang terpasang ter-refresh. */
    public static void updateAll(Context ctx) {
        // Any failure is swallowed, so a refresh triggered from the activity cannot throw into it.
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            ComponentName me = new ComponentName(ctx, LoopviaWidgetProvider.class);
            // An empty array when no widget is placed, and then the loop does nothing.
            int[] ids = mgr.getAppWidgetIds(me);
            for (int id : ids) mgr.updateAppWidget(id, buildViews(ctx));
        } catch (Exception ignored) {}
    }

    private static PendingIntent deepLink(Context ctx, int code, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url), ctx, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Distinct request codes (0 open, 1 new note) keep the two PendingIntents apart.
        // FLAG_UPDATE_CURRENT replaces the data of an existing one, and FLAG_IMMUTABLE declares
        // the mutability that API 31 and up requires.
        return PendingIntent.getActivity(ctx, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static RemoteViews buildViews(Context ctx) {
        RemoteViews r = new RemoteViews(ctx.getPackageName(), R.layout.widget_loopvia);

        String locale = "id";
        // -1 means the count is unknown, which renders as an empty label.
        long notesCount = -1;
        String remTitle = null, remKind = "reminder", remRepeat = "none";
        long remAt = 0;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String json = prefs.getString(KEY, null);
            if (json != null) {
                JSONObject o = new JSONObject(json);
                locale = o.optString("locale", "id");
                // isNull is true for a missing key and for JSON null, and both keep -1.
                if (!o.isNull("notesCount")) notesCount = o.optLong("notesCount", -1);
                JSONObject rem = o.optJSONObject("nextReminder");
                if (rem != null) {
                    remTitle = rem.optString("title", "");
                    remKind = rem.optString("kind", "reminder");
                    remRepeat = rem.optString("repeat", "none");
                    // "at" is compared with System.currentTimeMillis, so it is epoch milliseconds;
                    // 0 or missing selects the empty state.
                    remAt = rem.optLong("at", 0);
                }
            }
        } catch (Exception ignored) {}

        // Any locale other than exactly "en" renders Indonesian.
        boolean en = "en".equals(locale);
        Locale loc = en ? Locale.US : new Locale("id", "ID");
        long now = System.currentTimeMillis();

        r.setTextViewText(R.id.widgetQuickLabel, en ? "＋  Quick note" : "＋  Catatan cepat");
        r.setTextViewText(R.id.widgetNotesCount, notesCount < 0 ? ""
            : (en ? notesCount + " notes" : notesCount + " catatan"));

        boolean deadline = "deadline".equals(remKind);
        r.setTextViewText(R.id.widgetReminderLabel,
            deadline ? (en ? "Next deadline" : "Tenggat berikutnya")
                     : (en ? "Next reminder" : "Pengingat berikutnya"));

        if (remAt <= 0) {
            r.setTextViewText(R.id.widgetReminderTitle,
                en ? "No reminders yet" : "Belum ada pengingat");
            r.setTextViewText(R.id.widgetReminderTime,
                en ? "Tap to open Loopvia" : "Ketuk untuk membuka Loopvia");
            r.setTextColor(R.id.widgetReminderTime, Color.parseColor("#8E8E9C"));
        } else {
            // Example: a daily item due yesterday 09:00 with now at today 10:00 steps to today
            // 09:00 (still past), then to tomorrow 09:00, which is shown and not overdue.
            long shown = advancePast(remAt, remRepeat, now);
            // Only an item that did not advance past now can be overdue here: repeat "none", an
            // unrecognised repeat, or a loop stopped by its cap.
            boolean overdue = shown <= now;
            r.setTextViewText(R.id.widgetReminderTitle,
                (remTitle == null || remTitle.isEmpty()) ? (en ? "Untitled" : "Tanpa judul") : remTitle);
            String when = formatWhen(shown, now, loc, en);
            if (overdue) when = (en ? "Overdue · " : "Terlambat · ") + when;
            r.setTextViewText(R.id.widgetReminderTime, when);
            r.setTextColor(R.id.widgetReminderTime,
                Color.parseColor(overdue ? "#F87171" : "#A78BFA"));
        }

        r.setOnClickPendingIntent(R.id.widgetQuick,
            deepLink(ctx, 1, "loopvia://widget/new-note"));
        r.setOnClickPendingIntent(R.id.widgetRoot,
            deepLink(ctx, 0, "loopvia://widget/open"));
        return r;
    }

    /** Majukan waktu berulang yang sudah lewat; step bulanan mempertahankan
     *  hari anchor (clamp ke akhir bulan). */
    private static long advancePast(long due, String repeat, long now) {
        // A future time or a non-repeating item comes back unchanged.
        if (due > now || repeat == null || "none".equals(repeat)) return due;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(due);
        // The anchor day comes from the original due date, so a day-31 reminder returns to the
        // 31st after a short month.
        int anchorDay = c.get(Calendar.DAY_OF_MONTH);
        int guard = 0;
        // The guard caps the loop at 10000 steps, after which c may still be at or before now.
        while (c.getTimeInMillis() <= now && guard++ < 10000) {
            if ("daily".equals(repeat)) c.add(Calendar.DATE, 1);
            else if ("weekly".equals(repeat)) c.add(Calendar.DATE, 7);
            else if ("monthly".equals(repeat)) {
                int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
                // Moving to day 1 before adding a month stops Calendar clamping, e.g. anchor 31:
                // 31 Jan goes to 1 Feb, then last=28 gives 28 Feb; the next step gives 1 Mar and
                // min(31,31) gives 31 Mar.
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MONTH, 1);
                int last = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                c.set(Calendar.DAY_OF_MONTH, Math.min(anchorDay, last));
                // The hour and minute saved before the day change are applied again here.
                c.set(Calendar.HOUR_OF_DAY, h);
                c.set(Calendar.MINUTE, m);
            } else break;
        }
        return c.getTimeInMillis();
    }

    /**
     * Returns "Today"/"Tomorrow" plus HH:mm, else weekday and date, adding the year only when it
     * differs from now's year.
     */
    private static String formatWhen(long at, long now, Locale loc, boolean en) {
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(at);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        String hm = new SimpleDateFormat("HH:mm", loc).format(new Date(at));
        if (sameDay(d, today)) return (en ? "Today " : "Hari ini ") + hm;
        Calendar tomorrow = (Calendar) today.clone();
        // Calendar.add rolls over year ends, e.g. 31 Dec plus one day is 1 Jan of the next year,
        // which sameDay matches because it compares the year too.
        tomorrow.add(Calendar.DATE, 1);
        if (sameDay(d, tomorrow)) return (en ? "Tomorrow " : "Besok ") + hm;
        String fmt = d.get(Calendar.YEAR) == today.get(Calendar.YEAR)
            ? "EEE, d MMM · HH:mm" : "EEE, d MMM yyyy · HH:mm";
        return new SimpleDateFormat(fmt, loc).format(new Date(at));
    }

    /**
     * Compares in the default time zone that Calendar.getInstance uses.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
            && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
