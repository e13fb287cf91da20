/*
 * Posts Android notifications built from JSON through one shared instance that creates its
 * notification channel once. postNotification works on a background thread: it reads the localised
 * title, body and optional image through Localiser, downloads the image with getBitmapFromURL and
 * chooses a big-picture or big-text style. On Android 10 and later a tap opens a web address built
 * by viKoPaUrlStringBuilder or else the app's launch intent; otherwise it sends a broadcast to the
 * TaViControl notify action. Each notification takes the next value of a shared counter as its id,
 * which goes to the callback and is what cancelNotification needs.
 */
package fi.telberix.tavi.io;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.braterel.travelsense.R;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.JSONConfig;

import fi.telberix.tavi.TaViControl;
import fi.telberix.tavi.utility.Localiser;
import fi.telberix.tavi.utility.TaViCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.Charsets;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class Notifier {

    private static final String M_TITLE = "title";
    private static final String M_BODY = "body";
    public static final String M_IMAGE = "image";
    /**
     * Created on the first getInstance call; the context of that call is the one kept afterwards.
     */
    private static Notifier _instance = null;
    private NotificationManager mNotificationManager = null;
    private Logger logger;
    /**
     * Incremented before each post, so the first notification gets id 1; viKoPaUrlStringBuilder
     * also reads it for the URL.
     */
    private Integer notificationId = 0;
    /**
     * Loaded on first use in viKoPaUrlStringBuilder.
     */
    private Localiser mLocaliser = null;

    private Context mContext;
    /**
     * Used as the channel id and as the tag in notify and cancel, so a notification is identified
     * by this tag plus its id.
     */
    private static String CHANNEL_ID = "hslcontextnotifications";


    private Notifier(Context context) {
        mContext = context;
    }


    /**
     * Builds and initialises the shared instance on the first call; the context given on later
     * calls is ignored.
     */
    public static Notifier getInstance(Context context) {
        if (_instance == null) {
            _instance = new Notifier(context);
            _instance.init();
        }
        return _instance;
    }

    private void init() {
        this.logger = LoggerManager.getLogger(Notifier.class);
        mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "HSL Contextual Information";
            String description = "Information and studies related to your current context.";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }


    public void postNotification(JSONObject notification, String sourceViTalId, TaViCallback<Integer> callBack) {

        final JSONObject notificationJson = notification;
        final String origin = sourceViTalId;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            @SuppressWarnings("unused")
            public void run() {
                // Build the notification
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(mContext, CHANNEL_ID);

                Localiser localiser = Localiser.getInstance(mContext);
                String title = localiser.getLocalizedString(notificationJson, M_TITLE);

                // An empty localised title means nothing is posted and the callback is never
                // called.
                if (title.length() > 0) {
                    builder.setContentTitle(title);
                    // Stays empty when there is no "body"; the empty text is still handed to the
                    // styles below.
                    String description = "";
                    if (notificationJson.has(M_BODY)) {
                        description = localiser.getLocalizedString(notificationJson, M_BODY);
                        builder.setContentText(description);
                    }
                    boolean noLongerText = false;
                    // Use a big picture style if a valid image can be loaded
                    if (notificationJson.has(M_IMAGE)) {
                        String url = localiser.getLocalizedString(notificationJson, M_IMAGE);
                        // Valid?
                        if (url.length() > 8) {
                            // The download runs on this executor thread, so the caller's thread is
                            // not blocked.
                            Bitmap bitmap = getBitmapFromURL(url);
                            if (bitmap != null) {
                                NotificationCompat.BigPictureStyle style =
                                        new NotificationCompat.BigPictureStyle()
                                                .bigPicture(bitmap);
                                style.setSummaryText(description);
                                builder.setStyle(style);
                                noLongerText = true;
                            }
                        }
                    }
                    // Falls back to big text when there is no image key, the URL is too short or
                    // no bitmap could be decoded.
                    if (!noLongerText) {
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(description));
                    }
                    // The counter must move before viKoPaUrlStringBuilder runs, because that
                    // method writes the current value into the URL.
                    notificationId++;

                    Intent broadcastIntent = new Intent(TaViControl.getNotifyAction());
                    broadcastIntent.putExtra("notificationId", notificationId);

                    int sdkInt = Build.VERSION.SDK_INT;
                    // FLAG_CANCEL_CURRENT replaces an earlier pending intent with the same request
                    // code; FLAG_IMMUTABLE is added only from API 23, where it exists.
                    int flags = PendingIntent.FLAG_CANCEL_CURRENT;
                    if (sdkInt >= Build.VERSION_CODES.M) {
                        flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                    }

                    PendingIntent contentIntent = null;

                    // Only from Android 10 does a tap open an activity; earlier versions always
                    // get the broadcast below.
                    if (sdkInt >= Build.VERSION_CODES.Q) {
                        Intent activityIntent = null;
                        String viKoPaUrl = viKoPaUrlStringBuilder(notificationJson, origin);
                        // A null result means viKoPaUrlStringBuilder could not build a complete
                        // address.
                        if (viKoPaUrl != null && viKoPaUrl.length() > 4) {
                            logger.debug("Built viKoPaUrl: {}", viKoPaUrl);
                            activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(viKoPaUrl));

                            // Also, handle user action on the notification
                            Intent taViIntent = new Intent(TaViControl.getNotifyAction());
                            taViIntent.putExtra("show", true);
                            // This broadcast goes out now, while posting, not when the user taps.
                            mContext.sendBroadcast(taViIntent);
                        } else {
                            // Fall back to launching the application
                            logger.warn("No URL open web page, try launching application instead, URL was: {}", viKoPaUrl);
                            String packageName = mContext.getPackageName();
                            // Null when the package has no launch activity, which leaves
                            // contentIntent null and uses the broadcast fallback.
                            activityIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                            if (activityIntent != null) {
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                            }
                        }
                        if (activityIntent != null) {
                            // The tap intent adds 9742 to the id and the delete intent 10742,
                            // keeping their request codes apart; for id 5 these are 9747 and
                            // 10747.
                            int requestCode = notificationId + 9742;
                            int intentFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
                            contentIntent = PendingIntent.getActivity(mContext, requestCode, activityIntent, intentFlags);
                        }
                    }

                    // Covers Android versions before 10 and the case where no activity intent
                    // could be made.
                    if (contentIntent == null) {
                        // Fall back to a broadcast
                        contentIntent =
                                PendingIntent.getBroadcast(
                                        mContext,
                                        notificationId + 9742,
                                        broadcastIntent,
                                        flags);
                    }
                    builder.setContentIntent(contentIntent);

                    // Deletion
                    broadcastIntent.putExtra("delete", true);
                    PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext, notificationId + 10742, broadcastIntent, flags);
                    builder.setDeleteIntent(deletePendingIntent);

                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    // setAutoCancel removes the notification once the user taps it.
                    builder.setSmallIcon(R.drawable.ic_notify)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setSound(soundUri);
                    // Posting again with the same tag and id would replace that notification
                    // instead of adding one.
                    mNotificationManager.notify(CHANNEL_ID, notificationId, builder.build());
                    // The callback receives the new id, with null as its second argument.
                    callBack.run(notificationId, null);
                }
            }

        });

        executor.shutdown();

    }

    /**
     * Must match the tag used in notify; the id alone would not find the notification.
     */
    public void cancelNotification(Integer notificationId) {
        mNotificationManager.cancel(CHANNEL_ID, notificationId);
    }

    /**
     * Returns null when the URL is malformed or the download fails, and BitmapFactory also returns
     * null for data it cannot decode.
     */
    public Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream before the connection is disconnected in
            // finally.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Tries to construct a viKoPa URL string for linking into a notification. If fails, returns null
     */
    private String viKoPaUrlStringBuilder(JSONObject notificationJson, final String viTalId) {
        StringBuilder stringBuilder = new StringBuilder();

        // Set true only at the innermost step, so a missing address, taViId, origin, non-empty
        // eventData or BROWSER link with an http or deep-link target all give null.
        boolean valid = false;
        try {
            // Builds
            // address/client/notification-select/v<version>?id=<taViId>&origin=<origin>&eventData=<encoded>&notificationId=<n>&target=<encoded>.
            if (TaViControl.viKoPaAddress != null) {
                stringBuilder.append(TaViControl.viKoPaAddress);
                stringBuilder.append('/');
                stringBuilder.append("client/notification-select/v");
                stringBuilder.append(TaViControl.VIKOPA_API_VERSION);

                JSONConfig config = JSONConfig.getInstance(mContext);
                String taViId = config.getStringConfig("taViId");
                if (taViId != null) {
                    stringBuilder.append("?id=");
                    stringBuilder.append(taViId);
                    if (viTalId != null) {
                        stringBuilder.append("&origin=");
                        stringBuilder.append(viTalId);

                        if (notificationJson.has("eventData")) {
                            String eventData = notificationJson.getString("eventData");
                            if (eventData.length() > 0) {
                                if (mLocaliser == null) {
                                    mLocaliser = Localiser.getInstance(mContext);
                                }

                                stringBuilder.append("&eventData=");

                                // Dynamic parameters are substituted before encoding, so
                                // substituted values are URL-encoded as well.
                                String returning = mLocaliser.replaceDynamicParameters(eventData);
                                returning = URLEncoder.encode(returning, Charsets.UTF_8.name());
                                stringBuilder.append(returning);

                                stringBuilder.append("&notificationId=");
                                // Reads the counter postNotification has already incremented, so
                                // the URL names the notification being posted.
                                stringBuilder.append(notificationId);

                                // Add target into URL. It needs to be an http(s) or deep link URL.
                                if (notificationJson.has("link")) {
                                    JSONObject link = notificationJson.getJSONObject("link");
                                    if (link.has("type") && (link.getString("type").equals("BROWSER"))) {
                                        if (link.has("target")) {
                                            String target = mLocaliser.getLocalizedString(link, "target");
                                            // The "http" prefix also accepts "https" targets.
                                            if (target.startsWith("http") || target.startsWith(TaViControl.deepLinkScheme)) {
                                                stringBuilder.append("&target=");
                                                stringBuilder.append(URLEncoder.encode(target, Charsets.UTF_8.name()));
                                                valid = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Any exception leaves valid false, so the method returns null and postNotification
            // falls back to launching the app.
            logger.error("JSONException in building a direct-launch notification: {}", e.getLocalizedMessage());
        } catch (UnsupportedEncodingException e) {
            logger.error("Unsupported encoding exception in building a direct-launch notification: {}", e.getLocalizedMessage());
        }

        if (valid) {
            return stringBuilder.toString();
        }
        return null;

    }

}
