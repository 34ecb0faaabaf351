package models

/** A push message from the panel on a topic (the account's user name, the app's package). */
data class NotificationData(val topic: String, val title: String?, val message: String?)
