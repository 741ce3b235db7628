/*
 * Builds the playback notification from the album map cvt (picurl, name) and the chapter map cv
 * (title), posts it under NOTIFICATION_ID and makes the passed context a foreground service with
 * it. getNotif and getNotifWithClose do the same work and differ only in whether the close button
 * is visible. Previous, next and close clicks become broadcasts with fixed action strings, while
 * getinten picks the play or pause action from MusicPlayerService.status at build time. The
 * context must be a Service, because both builders cast it for startForeground after calling
 * notify.
 */
package com.galmedex.mkl.voice.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.galmedex.mkl.voice.R;
import com.galmedex.mkl.voice.util.AsyncBitmapLoader;
import com.galmedex.mkl.voice.util.WebTools;

import java.util.HashMap;

/**
 * Builds the custom-layout media notification and promotes the calling Service to foreground with
 * it. Nothing happens when cv is null, and any exception ends the method without rethrowing.
 */
public class MyNotiofation {
    /**
     * One id serves notify, startForeground and the request code of the previous, next and close
     * PendingIntents; their actions differ, so the three intents do not match one another and stay
     * separate.
     */
    public static final int NOTIFICATION_ID = 123321456;
    /**
     * On Android O and later, channelID and channelName name the low-importance channel that is
     * created before every build; recreating a channel with an existing id does not add a second
     * one.
     */
    public static final String channelID = "1";
    public static final  String channelName = "voice_channel_name";
    /**
     * Variant with the close button hidden; any exception, including a missing cvt or a context
     * that is not a Service, is swallowed, so the caller cannot tell whether it worked.
     */
    public static void getNotif(Context context, HashMap cvt, HashMap cv, NotificationManager nm ){
        try{
            if(cv!=null){
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);
                int status = MusicPlayerService.status;
                // A null bitmap, from a failed or empty load, falls back to the icon100 drawable.
                Bitmap bitmap = loadImage(WebTools.show(cvt.get("picurl")));
                if(bitmap!=null){
                    remoteViews.setImageViewBitmap(R.id.image, bitmap);
                }else{
                    remoteViews.setImageViewResource(R.id.image, R.drawable.icon100);
                }
                // Album name and chapter title are joined with an underscore, e.g. name "AlbumA"
                // and title "Part 1" give "AlbumA_Part 1".
                remoteViews.setTextViewText(R.id.no_musicname, WebTools.show(cvt.get("name"))+"_"+WebTools.show(cv.get("title")));

                // FLAG_ONE_SHOT lets each of these broadcasts fire only once, so the buttons only
                // keep working because every rebuild of the notification creates fresh
                // PendingIntents.
                PendingIntent intenPrevious = PendingIntent.getBroadcast(context, NOTIFICATION_ID,
                        new Intent("com.voice.action.PREVIOUS"), PendingIntent.FLAG_ONE_SHOT);
                remoteViews.setOnClickPendingIntent(R.id.btnPrevious_player, intenPrevious);
// 播放事件
                PendingIntent intentPlay = getinten( context, remoteViews,status,nm, cv);
                remoteViews.setOnClickPendingIntent(R.id.btnPlay_player,intentPlay);

                PendingIntent intenNext = PendingIntent.getBroadcast(context, NOTIFICATION_ID,
                        new Intent("com.voice.action.NEXT"), PendingIntent.FLAG_ONE_SHOT);
                remoteViews.setOnClickPendingIntent(R.id.btnNext_player, intenNext);

                // The button is hidden but still gets its click intent, so the layout matches
                // getNotifWithClose.
                remoteViews.setViewVisibility(R.id.btn_close,View.GONE);
                PendingIntent closenoti = PendingIntent.getBroadcast(context, NOTIFICATION_ID,
                        new Intent("com.voice.action.CLOSE"), PendingIntent.FLAG_ONE_SHOT);
                remoteViews.setOnClickPendingIntent(R.id.btn_close, closenoti);

                NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
                // Channels exist only from API 26, so older devices skip this and rely on the
                // priority instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    nm.createNotificationChannel(new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW));
                    nb.setChannelId(channelID);
                }
                nb.setSmallIcon(R.drawable.icon100);
                nb.setPriority(Notification.PRIORITY_MAX);
                Notification notif = nb.build();
                // The custom layout is set on the built Notification, so it replaces the builder's
                // default content view.
                notif.contentView = remoteViews;
                notif.flags|=Notification.FLAG_AUTO_CANCEL;
                notif.flags|=Notification.FLAG_SHOW_LIGHTS;
                // startForeground runs after notify with the same id and object, so the two do not
                // create a second notification.
                nm.notify(NOTIFICATION_ID, notif);
                ((Service)context).startForeground(NOTIFICATION_ID, notif);
            }
        }catch(Exception ex){
        }
    }
    /**
     * Same steps as getNotif, except that the close button is visible and sends
     * com.voice.action.CLOSE when tapped.
     */
    public static void getNotifWithClose(Context context, HashMap cvt, HashMap cv, NotificationManager nm ){
        try{
            if(cv!=null){
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);
                int status = MusicPlayerService.status;
                // 专辑图片
                Bitmap bitmap = loadImage(WebTools.show(cvt.get("picurl")));
                if(bitmap!=null){
                    remoteViews.setImageViewBitmap(R.id.image, bitmap);
                }else{
                    remoteViews.setImageViewResource(R.id.image, R.drawable.icon100);
                }
                remoteViews.setTextViewText(R.id.no_musicname, WebTools.show(cvt.get("name"))+"_"+WebTools.show(cv.get("title")));
                // 上一首事件
                PendingIntent intenPrevious = PendingIntent.getBroadcast(context, NOTIFICATION_ID,
                        new Intent("com.voice.action.PREVIOUS"), PendingIntent.FLAG_ONE_SHOT);
                remoteViews.setOnClickPendingIntent(R.id.btnPrevious_player, intenPrevious);
// 播放事件
                PendingIntent intentPlay = getinten( context, remoteViews,status,nm, cv);
                remoteViews.setOnClickPendingIntent(R.id.btnPlay_player,intentPlay);

                PendingIntent intenNext = PendingIntent.getBroadcast(context, NOTIFICATION_ID,
                        new Intent("com.voice.action.NEXT"), PendingIntent.FLAG_ONE_SHOT);
                remoteViews.setOnClickPendingIntent(R.id.btnNext_player, intenNext);
// closenoti
                remoteViews.setViewVisibility(R.id.btn_close,View.VISIBLE);
                PendingIntent closenoti = PendingIntent.getBroadcast(context, NOTIFICATION_ID,
                        new Intent("com.voice.action.CLOSE"), PendingIntent.FLAG_ONE_SHOT);
                remoteViews.setOnClickPendingIntent(R.id.btn_close, closenoti);

                NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    nm.createNotificationChannel(new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW));
                    nb.setChannelId(channelID);
                }
                nb.setSmallIcon(R.drawable.icon100);
                nb.setPriority(Notification.PRIORITY_MAX);
                Notification notif = nb.build();
                notif.contentView = remoteViews;
                notif.flags|=Notification.FLAG_AUTO_CANCEL;
                notif.flags|=Notification.FLAG_SHOW_LIGHTS;
                nm.notify(NOTIFICATION_ID, notif);
                ((Service)context).startForeground(NOTIFICATION_ID, notif);
            }

        }catch(Exception ex){
        }
    }
    /**
     * Any exception from AsyncBitmapLoader becomes null, and the caller then shows the default
     * icon.
     */
    private static Bitmap loadImage(String url){
        try {
            AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
            return  asyncBitmapLoader.loadBitmap(url);
        }catch (Exception e){
            return null;
        }
    }
    // 根据当前播放状态设置播放/暂停按钮及其事件
    private static PendingIntent getinten(Context context, RemoteViews remoteViews,int status,NotificationManager nm,HashMap cvt){
        PendingIntent intentPlay =null;
        try{
            if(MusicPlayerService.status==3){
                intentPlay = PendingIntent.getBroadcast(context, 0,
                        new Intent("com.voice.action.PAUSE"), PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setImageViewResource(R.id.btnPlay_player, R.drawable.desktop_pause);
            }
            else  {
                intentPlay = PendingIntent.getBroadcast(context, 1,
                        new Intent("com.voice.action.PLAY"), PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setImageViewResource(R.id.btnPlay_player, R.drawable.desktop_play);
            }
        }catch (Exception e){

        }

        return intentPlay;
    }
}
