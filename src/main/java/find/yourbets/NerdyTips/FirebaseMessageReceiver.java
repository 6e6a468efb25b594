/*
 * Declares a messaging-service subclass that adds no behavior of its own.
 */
package find.yourbets.NerdyTips;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseMessageReceiver extends FirebaseMessagingService {
}
