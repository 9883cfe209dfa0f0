/*
 * Schedules local notifications through WorkManager and keeps a record of each one in a private
 * SharedPreferences store, so they can be listed, cancelled and rebuilt when they fire. A caller
 * fills in the fields and calls post(). post() creates the channel on first use, enqueues a
 * delayed one-time request carrying the activity's launch intent, and writes the record under the
 * request's id. When the delay ends, Sender rebuilds an instance from that record and shows it,
 * and init() later removes records whose time has passed. The work request, the stored keys, the
 * pending intent and the notification id all derive from the same UUID.
 */
package com.g5e;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class KDNativeNotification {
    /**
     * Worker run by WorkManager once a posted request's delay ends; its work id equals the UUID
     * under which post() stored the record.
     */
    public static final class Sender extends Worker {
        public Sender(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public ListenableWorker.Result doWork() {
            // Fields start at their constructor defaults, so any key missing from the record
            // leaves the app label as title, empty text and the current time.
            KDNativeNotification notification = new KDNativeNotification(getApplicationContext(), 0);

            notification.m_ID = getId();
            notification.readDatabaseRecord(getDatabase(getApplicationContext()));

            // The bytes are the intent that post() marshalled from the activity; it becomes the
            // target opened when the notification is tapped.
            Intent intent = KDUtils.unmarshall(getInputData().getByteArray("intent"), Intent.CREATOR);
            notification.sendNotification(intent);

            return ListenableWorker.Result.success();
        }
    }

    // ################################################## Members

    protected Context m_Context;
    /**
     * Shared id of the work request and the stored record; it is null until post() or a lookup
     * sets it, and cancel() does nothing while it is null.
     */
    protected UUID m_ID;
    protected String m_Image;
    protected String m_Text;
    protected String m_Title;
    /**
     * Delivery time in epoch milliseconds; post() turns it into a delay relative to the clock at
     * the moment of posting.
     */
    protected long m_Time;

    final static protected String CHANNEL_ID = "default";
    /**
     * Guards channel creation so that it runs only once per process, on the first post().
     */
    final static protected AtomicBoolean isInitialized = new AtomicBoolean();

    // ################################################## Internals

    final static protected String DATABASE_KEY = "notifications";
    /**
     * The list key holds every scheduled id, each followed by the separator, e.g. "id1:id2:". Each
     * field is stored under its token plus the id, e.g. "time" + id.
     */
    final static protected String DATABASE_TOKEN_IMAGE = "image";
    final static protected String DATABASE_TOKEN_LIST = "list";
    final static protected String DATABASE_TOKEN_SEPARATOR = ":";
    final static protected String DATABASE_TOKEN_TEXT = "text";
    final static protected String DATABASE_TOKEN_TIME = "time";
    final static protected String DATABASE_TOKEN_TITLE = "title";

    /**
     * Removes the id from the list and deletes its four field keys in one commit; for an id that
     * is not listed, only the field keys are removed.
     */
    static void deleteDatabaseRecord(SharedPreferences database, String id) {
        SharedPreferences.Editor editor = database.edit();
        String list = database.getString(DATABASE_TOKEN_LIST, "");

        String entry = id + DATABASE_TOKEN_SEPARATOR;
        // Repeats until no "id:" remains, so duplicate entries go too; e.g. removing A from
        // "A:B:A:" leaves "B:".
        for (int i; (i = list.indexOf(entry)) >= 0;)
            list = list.substring(0, i) + list.substring(i + entry.length());

        editor.putString(DATABASE_TOKEN_LIST, list);
        editor.remove(DATABASE_TOKEN_TIME + id);
        editor.remove(DATABASE_TOKEN_TEXT + id);
        editor.remove(DATABASE_TOKEN_TITLE + id);
        editor.remove(DATABASE_TOKEN_IMAGE + id);

        editor.commit();
    }

    private static SharedPreferences getDatabase(Context context) {
        return context.getSharedPreferences(DATABASE_KEY, Context.MODE_PRIVATE);
    }

    private static Uri getSoundUri(Context context) {
        // Looks up the raw resource by name at run time; 0 means the app ships no such sound.
        int soundId = context.getResources().getIdentifier("raw/sound_notification", null, context.getPackageName());

        if (soundId == 0)
            return null;

        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(context.getResources().getResourcePackageName(soundId))
            .appendPath(context.getResources().getResourceTypeName(soundId))
            .appendPath(context.getResources().getResourceEntryName(soundId))
            .build();
    }

    // ################################################## Public

    public KDNativeNotification(Context context, long nativeHandle) {
        // Defaults: the title is the app label, the time is now, the text is empty and the image
        // is null.
        m_Context = context;
        m_Time = System.currentTimeMillis();
        m_Text = "";
        m_Title = m_Context.getApplicationInfo().loadLabel(m_Context.getPackageManager()).toString();
    }

    /**
     * Iterates over a snapshot of the list string, so deleting records inside the loop does not
     * disturb the tokenizer.
     */
    static public void init(Activity activity) {
        SharedPreferences database = getDatabase(activity);
        long now = System.currentTimeMillis();

        // Records whose time has passed were delivered.
        for (StringTokenizer tokenizer = new StringTokenizer(database.getString(DATABASE_TOKEN_LIST, ""), DATABASE_TOKEN_SEPARATOR); tokenizer.hasMoreTokens();) {
            String id = tokenizer.nextToken();

            // A missing time reads as 0, so a record without one is removed as well.
            if (database.getLong(DATABASE_TOKEN_TIME + id, 0) <= now)
                deleteDatabaseRecord(database, id);
        }
    }

    /**
     * Builds one instance per listed id from its stored fields and returns them as an Object array
     * in list order.
     */
    static public Object[] queryScheduledNotifications(Context context) {
        Vector<KDNativeNotification> list = new Vector<KDNativeNotification>();
        SharedPreferences database = getDatabase(context);

        for (StringTokenizer tokenizer = new StringTokenizer(database.getString(DATABASE_TOKEN_LIST, ""), DATABASE_TOKEN_SEPARATOR); tokenizer.hasMoreTokens();) {
            String id = tokenizer.nextToken();

            try {
                KDNativeNotification notification = new KDNativeNotification(context, 0);

                notification.m_ID = UUID.fromString(id);
                notification.readDatabaseRecord(database);
                list.add(notification);
            } catch (Throwable ignored) {
                // Any failure while rebuilding an entry, such as a malformed id rejected by
                // UUID.fromString, deletes that record instead of failing the whole query.
                deleteDatabaseRecord(database, id);
            }
        }

        return list.toArray();
    }

    /**
     * Stops the pending work and drops the record; a notification that is already on screen is not
     * touched here.
     */
    public void cancel() {
        if (m_ID == null)
            return;

        WorkManager.getInstance(m_Context).cancelWorkById(m_ID);
        deleteDatabaseRecord(getDatabase(m_Context), m_ID.toString());
    }

    /* destructor */ public void destroy() {
    }

    public String getImage() {
        return m_Image;
    }

    public String getText() {
        return m_Text;
    }

    public long getTime() {
        return m_Time;
    }

    public String getTitle() {
        return m_Title;
    }

    /**
     * Appends the id to the list and writes the fields. putString with a null image removes that
     * key, so reading it back keeps the default null.
     */
    void insertDatabaseRecord(SharedPreferences database) {
        SharedPreferences.Editor editor = database.edit();

        editor.putString(DATABASE_TOKEN_LIST, database.getString(DATABASE_TOKEN_LIST, "") + m_ID + DATABASE_TOKEN_SEPARATOR);
        editor.putLong(DATABASE_TOKEN_TIME + m_ID, m_Time);
        editor.putString(DATABASE_TOKEN_TEXT + m_ID, m_Text);
        editor.putString(DATABASE_TOKEN_TITLE + m_ID, m_Title);
        editor.putString(DATABASE_TOKEN_IMAGE + m_ID, m_Image);

        editor.commit();
    }

    /**
     * Requires m_Context to be an Activity, since the launch intent and the label come from it.
     * Set the fields before calling, as they are stored exactly as they stand now.
     */
    public void post() {
        Activity activity = (Activity)m_Context;

        // Only the first caller in the process wins the flag and builds the channel.
        if (isInitialized.compareAndSet(false, true)) {
            NotificationChannelCompat.Builder channel = new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT);

            channel.setName(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));

            Uri soundUri = getSoundUri(activity);

            // Audio attributes need API 21, so older releases pass null with the sound.
            if (soundUri != null)
                channel.setSound(soundUri, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
                    .build());

            NotificationManagerCompat.from(activity).createNotificationChannel(channel.build());
        }

        Intent intent = activity.getIntent();

        // The delay is the target time minus now; e.g. m_Time 60000 ms ahead gives a one-minute
        // delay, and a past time gives a negative value.
        WorkRequest request = new OneTimeWorkRequest.Builder(Sender.class)
            .setInputData(new Data.Builder().putByteArray("intent", KDUtils.marshall(intent)).build())
            .setInitialDelay(m_Time - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
            .build();

        // The id is taken before enqueueing so the stored record and the work share it, which is
        // how Sender and cancel() find the record.
        m_ID = request.getId();

        WorkManager.getInstance(m_Context).enqueue(request);
        insertDatabaseRecord(getDatabase(m_Context));
    }

    /**
     * Each read falls back to the current field value, so missing keys leave existing values
     * untouched.
     */
    void readDatabaseRecord(SharedPreferences database) {
        m_Time = database.getLong(DATABASE_TOKEN_TIME + m_ID, m_Time);
        m_Text = database.getString(DATABASE_TOKEN_TEXT + m_ID, m_Text);
        m_Title = database.getString(DATABASE_TOKEN_TITLE + m_ID, m_Title);
        m_Image = database.getString(DATABASE_TOKEN_IMAGE + m_ID, m_Image);
    }

    /**
     * Requires m_ID to be set, because its hash is both the pending intent request code and the
     * notification id. With FLAG_CANCEL_CURRENT, a later notification with the same hash replaces
     * the earlier pending intent.
     */
    void sendNotification(Intent intent) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(m_Context, CHANNEL_ID)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setSmallIcon(m_Context.getApplicationInfo().icon)
            .setWhen(m_Time)
            .setTicker(m_Text)
            .setContentText(m_Text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(m_Text))
            .setContentTitle(m_Title)
            .setContentIntent(PendingIntent.getActivity(m_Context, m_ID.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // A drawable named icon_notification, when present, replaces the app icon set above as the
        // small icon.
        int iconId = m_Context.getResources().getIdentifier("drawable/icon_notification", null, m_Context.getPackageName());

        if (iconId != 0)
            notification.setSmallIcon(iconId);

        if (m_Image != null) {
            // The image is a path inside the app's assets. If it cannot be opened, the error is
            // logged and the notification is still shown without a large icon.
            try (InputStream stream = m_Context.getAssets().open(m_Image)) {
                notification.setLargeIcon(BitmapFactory.decodeStream(stream));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // The accent colour is optional and applied only if the app defines it.
        int colorId = m_Context.getResources().getIdentifier("color/app_accent", null, m_Context.getPackageName());

        if (colorId != 0)
            notification.setColor(ContextCompat.getColor(m_Context, colorId));

        Uri soundUri = getSoundUri(m_Context);

        if (soundUri != null) {
            // The DEFAULT_ALL defaults set above are overwritten before the custom sound is
            // attached.
            notification.setDefaults(-2);
            notification.setSound(soundUri);
        }

        // Posting again with the same id replaces the notification already shown.
        NotificationManagerCompat.from(m_Context).notify(m_ID.hashCode(), notification.build());
    }

    public void setImage(String value) {
        m_Image = value;
    }

    public void setText(String value) {
        m_Text = value;
    }

    public void setTime(long value) {
        m_Time = value;
    }

    public void setTitle(String value) {
        m_Title = value;
    }
}
