/*
 * Static helpers that create or look up notification channels by fixed id, and set single options
 * on platform builders and configs. A channel built here does nothing until it is passed to
 * NotificationManager.createNotificationChannel. Each get method returns null when no channel with
 * that id has been created yet.
 */
package app.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.res.Configuration;
import android.os.StrictMode;

/**
 * All members are static, so the class is only used through its static helpers.
 */
public abstract class NotificationChannels {
    public static NotificationChannel getFallbackChannel(NotificationManager nm) {
        return nm.getNotificationChannel("fcm_fallback_notification_channel");
    }

    public static NotificationChannel createAvisosChannel() {
        // The id must match the one in getAvisosChannel, or the lookup returns null;
        // IMPORTANCE_HIGH lets these notifications make sound and pop up on screen.
        return new NotificationChannel("avisos", "Avisos", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getAvisosChannel(NotificationManager nm) {
        return nm.getNotificationChannel("avisos");
    }

    public static NotificationChannel createAvailabilityChannel(String name) {
        return new NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void doNothing() {
    }

    public static void setChannelDescription(NotificationChannel ch) {
        // The description is the text shown for this channel in the system notification settings.
        ch.setDescription("Mensagens, vendas e novidades");
    }

    public static void configureBatteryNotLow(JobInfo.Builder builder, boolean required) {
        // When required is true, the job is held back while the battery is low.
        builder.setRequiresBatteryNotLow(required);
    }

    public static void setColorMode(Configuration config, int mode) {
        config.colorMode = mode;
    }

    public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectUnbufferedIo();
    }

    public static NotificationChannel getAvailabilityChannel(NotificationManager nm) {
        return nm.getNotificationChannel("com.google.android.gms.availability");
    }

    public static NotificationChannel createFallbackChannel(String name) {
        // Unlike the other two channels, this one uses IMPORTANCE_DEFAULT, which makes sound but
        // does not pop up on screen.
        return new NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void configureStorageNotLow(JobInfo.Builder builder, boolean required) {
        // When required is true, the job is held back while free storage is low.
        builder.setRequiresStorageNotLow(required);
    }
}
