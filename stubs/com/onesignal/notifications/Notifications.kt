// Stand-in for OneSignal's notification service extension API (the push SDK needs Google's push
// service, which can't run here).
package com.onesignal.notifications

import android.content.Context
import org.json.JSONObject

interface INotification {
  val additionalData: JSONObject?
}

interface INotificationReceivedEvent {
  val context: Context
  val notification: INotification

  fun preventDefault()
}

interface INotificationServiceExtension {
  fun onNotificationReceived(event: INotificationReceivedEvent)
}
