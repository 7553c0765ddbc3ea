/*
 * Groups the app's fixed values into nested classes whose companion objects hold compile-time
 * constants, so callers write names like Constants.General.DEFAULT_PAGE_COUNT. The values cover
 * paging, network base addresses, message sides, permission request codes, shared preference keys,
 * room codes, notification events and bundle keys.
 */
package com.priretor.blk.helpers

class Constants {

    class General {
        companion object {
            /**
             * The page size for the feed listing. FeedsViewModel keeps loadMore true only when a
             * response has at least this many items.
             */
            const val DEFAULT_PAGE_COUNT = 20
            const val APP_NAME = "BLK PLUS"
            const val HIGH = "high"
            const val APP_ID = "com.priretor.blk"
            const val FIREBASE_TOKEN = "key=YOUR_FCM_SERVER_KEY"
            /**
             * Where the app's backend and the push service's send endpoint are reached, and the
             * folder the backend serves pictures from; here they point at the backend stand-in
             * (stubs/server) on this machine.
             */
            const val API_BASE_URL = "http://localhost:8089/"
            /**
             * PUSH_BASE_URL and PROFILE_IMAGE_PATH use the same host as API_BASE_URL.
             * PROFILE_IMAGE_PATH ends with a slash, so a file name can be appended to it directly.
             */
            const val PUSH_BASE_URL = "http://localhost:8089/"
            const val PROFILE_IMAGE_PATH = "http://localhost:8089/blk/prof/"
            /**
             * These are two distinct ints, one for left messages and one for right messages.
             */
            const val MSG_TYPE_LEFT = 0
            const val MSG_TYPE_RIGHT = 1
            const val AR = "ar"
            const val EN = "en"
        }
    }

    class Permissions {
        companion object {
            const val REQUEST_GALLERY = 11
        }
    }

    class SharedPrefsKeys {
        companion object {
            const val USER_KEY = "user_key"
            const val NOTIFICATION = "notification"
            const val NOTIFICATION_ROOMS = "notification_rooms"
        }
    }

    class Rooms {
        companion object {
            /**
             * Room codes are strings, so compare them with string values, not ints.
             */
            const val PUBLIC = "1"
            const val GIRLS = "2"
            const val BOYS = "3"
            const val LOVE = "4"
            const val ARAB = "5"
            const val HOOKUP = "6"
        }
    }

    class Notification {
        companion object {
            const val PUSH_NOTIFICATION_MESSAGE = "pushNotificationMessage"
            const val PUSH_NOTIFICATION_ROOM_MESSAGE = "pushNotificationRoomMessage"
            const val PUSH_TYPE_CHATROOM = 1
            const val PUSH_TYPE_USER = 2
            const val REGISTRATION_COMPLETE = "registrationComplete"
            const val SENT_TOKEN_TO_SERVER = "sentTokenToServer"
        }
    }

    class Bundle {
        companion object {
            const val IMAGE_SOURCE = "image_source"
            const val USER_ID = "user_id"
            const val MESSAGE = "message"
            const val TYPE = "type"
            const val ROOM = "room"
        }
    }
}
