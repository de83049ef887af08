/*
 * Switches a floating bubble between hidden and shown by sending commands to the app's service.
 * While the bubble is hidden, a persistent notification stays up so a tap can bring it back. A
 * single lazily created instance holds the flag and the context that every intent uses, so context
 * must be set before setHideUi is called.
 */
package io.draveza.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class BubbleController
{
  Context context;
  private static BubbleController instance;
  boolean hideUi = false;
  boolean bubbleVisible = false;
  
  /**
   * Creates the instance on the first call and returns that same one on every later call.
   */
  public static BubbleController getInstance()
  {
    if (instance == null)
      instance = new BubbleController();
    return instance;
  }

  public final void setHideUi(boolean hideUI)
  {
    // Showing and hiding are mirrored: each sends the service a VIEW request (what 2 to hide, 1 to
    // show) and posts or cancels notification id 0.
    this.hideUi = hideUI;
    if (hideUI) {
      // Each intent takes DravezaService.getLastTag() as its action and is limited to this app's
      // package.
      Intent i = new Intent(DravezaService.getLastTag()).setPackage(context.getPackageName());
      i.putExtra("oper", "VIEW");
      i.putExtra("what", 2);
      context.startService(i);

      i = new Intent(DravezaService.getLastTag()).setPackage(context.getPackageName());
      i.putExtra("oper", "NOHIDEUI");
      // Tapping the notification starts the service with the NOHIDEUI intent, and FLAG_ONE_SHOT
      // lets the PendingIntent be used once.
      PendingIntent p = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_ONE_SHOT);

      LinearLayout l = new LinearLayout(context);
      TextView b = new TextView(context);
      b.setText("정말로 되는겁니까?!!");
      l.addView(b);
      l.setId(12);

      Notification noti;
      // Notification.Builder needs API 11, so older devices build the same ticker, title, text and
      // tap intent through the legacy constructor.
      if(Build.VERSION.SDK_INT >= 11){
    	  noti = new Notification.Builder(context)
          	.setContentTitle("Clickpath SDK")
          	.setContentText("클릭하면 Bubble이 다시 출력됩니다!")
          	.setTicker("아래로 스와이프하여 버블을 다시 출력할 수 있습니다!")
          	.setSmallIcon(context.getApplicationInfo().icon)
          	.setContentIntent(p)
          	.build();
      }else{
    	  noti = new Notification(context.getApplicationInfo().icon, "아래로 스와이프하여 버블을 다시 출력할 수 있습니다!", System.currentTimeMillis());
    	  noti.setLatestEventInfo(context, "Clickpath SDK", "클릭하면 Bubble이 다시 출력됩니다!", p);
      }
      // FLAG_NO_CLEAR stops clear-all from removing the notification; it only goes away when
      // showing cancels id 0.
      noti.flags |= Notification.FLAG_NO_CLEAR;
      ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, noti);
    }
    else {
      Intent intent = new Intent(DravezaService.getLastTag()).setPackage(context.getPackageName());
      intent.putExtra("oper", "VIEW");
      intent.putExtra("what", 1);
      context.startService(intent);
      ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
    }
  }
}
