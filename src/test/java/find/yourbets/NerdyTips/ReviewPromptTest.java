/*
 * Drives MainActivity's review prompt through the stored preferences that gate it, using
 * Robolectric's looper, clock and dialog shadows. A test seeds the keys, launches, then idles the
 * main looper past the prompt's ten-second delay. The follow-up question and the feedback dialog
 * are then reached by pressing buttons on the latest dialog in turn. The keys appOpenCount,
 * totalUsageTime, userReviewed, userSaidNo, lastReviewDecline and lastPromptTime carry the
 * prompt's state from one launch to the next. ShadowDialog's list of shown dialogs keeps growing
 * within a test, so the helpers compare counts or look only at the latest dialog.
 */
package find.yourbets.NerdyTips;

import static find.yourbets.NerdyTips.AppTest.HOUR;
import static find.yourbets.NerdyTips.AppTest.launch;
import static find.yourbets.NerdyTips.AppTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** The staged review prompt: when it shows, and what each answer does. */
@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {

    /**
     * A day in milliseconds, used to bracket the 14-day and 60-day waits below.
     */
    private static final long DAY = 24 * HOUR;

    /** Stored values for the twelfth open, on which the open count alone brings the prompt. */
    private static SharedPreferences.Editor twelfthOpen() {
        // clear() drops every stored key first, so each case starts only from what it puts in; 11
        // is stored because the launch itself is the twelfth open.
        return prefs().edit().clear().putInt("appOpenCount", 11);
    }

    /** Launches, waits the prompt's 10 seconds, and tells whether the prompt showed. */
    private static boolean promptShowsAfterLaunch() {
        // Earlier launches in the same test leave their dialogs in the list, so this count is
        // taken first, and only a rise means this launch showed one.
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        // Ten seconds of looper time runs the delayed prompt check without any real waiting.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        return ShadowDialog.getShownDialogs().size() > shown;
    }

    private static MainActivity promptOnTwelfthOpen() {
        twelfthOpen().commit();
        MainActivity activity = launch();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        return activity;
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Presses a button of the newest dialog and returns the newest dialog after it. */
    private static Dialog answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs whatever the click posted, so any follow-up dialog is already showing when
        // the newest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void twelveOpensShowThePromptTenSecondsAfterLaunchIfTheUserStayed() {
        twelfthOpen().commit();
        // Leaving before the delay ends must cancel the pending prompt: back finishes the
        // activity, and no dialog appears even after ten seconds.
        launch().onBackPressed();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());

        twelfthOpen().commit();
        launch();
        // Nine seconds is not enough; one more second reaches the ten-second delay exactly.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Do you like NerdyTips?", title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void timeInTheForegroundIsRecordedAndTwoHoursShowThePrompt() {
        // Only foreground stretches are added: 90 minutes before the first pause plus 30 minutes
        // after resuming make two hours, and the five hours while paused do not count.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(90));
        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofHours(5));
        controller.resume();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        controller.pause();
        // The check allows one second either way; the stored two hours alone must bring the prompt
        // on the next launch, since that launch's open count is far below twelve.
        assertEquals(2 * HOUR, prefs().getLong("totalUsageTime", 0), 1000);
        assertTrue(promptShowsAfterLaunch());
    }

    @Test
    public void promptIsHeldBackUntilEachRulesPeriodPasses() {
        // One timestamp serves every case, so each offset is measured from the same moment; the
        // 59/61-day and 13/15-day pairs bracket a 60-day wait and a 14-day wait.
        long now = System.currentTimeMillis();
        // Ten stored opens make this launch the eleventh, one short of the count that brings the
        // prompt.
        prefs().edit().putInt("appOpenCount", 10).commit();
        assertFalse(promptShowsAfterLaunch());
        // The later putInt overrides the 11, so the open count is out of play, and usage one
        // millisecond under two hours is not enough either.
        twelfthOpen().putLong("totalUsageTime", 2 * HOUR - 1).putInt("appOpenCount", 0).commit();
        assertFalse(promptShowsAfterLaunch());
        // A stored review blocks the prompt even on the twelfth open.
        twelfthOpen().putBoolean("userReviewed", true).commit();
        assertFalse(promptShowsAfterLaunch());

        // A first "no" 59 days ago still holds the prompt back; at 61 days it shows again.
        twelfthOpen().putLong("userSaidNo", now - 59 * DAY).commit();
        assertFalse(promptShowsAfterLaunch());
        twelfthOpen().putLong("userSaidNo", now - 61 * DAY).commit();
        assertTrue(promptShowsAfterLaunch());
        // A declined review and a previous prompt each hold the prompt back for a wait between 13
        // and 15 days.
        twelfthOpen().putLong("lastReviewDecline", now - 13 * DAY).commit();
        assertFalse(promptShowsAfterLaunch());
        twelfthOpen().putLong("lastReviewDecline", now - 15 * DAY).commit();
        assertTrue(promptShowsAfterLaunch());
        twelfthOpen().putLong("lastPromptTime", now - 13 * DAY).commit();
        assertFalse(promptShowsAfterLaunch());
        twelfthOpen().putLong("lastPromptTime", now - 15 * DAY).commit();
        assertTrue(promptShowsAfterLaunch());
    }

    @Test
    public void yesAndYesRecordTheAnswerAndFallBackToTheStoreListing() {
        MainActivity activity = promptOnTwelfthOpen();
        // Yes to the first question stores lastPromptTime and asks the second question.
        assertEquals("Would you recommend NerdyTips to others?", title(answer(DialogInterface.BUTTON_POSITIVE)));
        assertTrue(prefs().getLong("lastPromptTime", 0) > 0);

        answer(DialogInterface.BUTTON_POSITIVE);
        // A second yes falls back to the store listing, opened as a plain view intent;
        // userReviewed stays false, so this answer alone does not stop future prompts.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=find.yourbets.NerdyTips", store.getDataString());
        assertFalse(prefs().getBoolean("userReviewed", false));
    }

    @Test
    public void noAtEitherPromptOffersFeedbackAndRecordsTheAnswer() {
        promptOnTwelfthOpen();
        // No to the first question stores userSaidNo, the key behind the 60-day wait, and leaves
        // lastReviewDecline unset.
        assertEquals("How can we improve?", title(answer(DialogInterface.BUTTON_NEGATIVE)));
        assertTrue(prefs().getLong("userSaidNo", 0) > 0);
        assertEquals(0, prefs().getLong("lastReviewDecline", 0));

        // promptOnTwelfthOpen clears stored keys, so the userSaidNo written above is gone before
        // this round.
        promptOnTwelfthOpen();
        answer(DialogInterface.BUTTON_POSITIVE);
        // No to the second question stores lastReviewDecline, the key behind the 14-day wait,
        // instead of userSaidNo.
        assertEquals("How can we improve?", title(answer(DialogInterface.BUTTON_NEGATIVE)));
        assertTrue(prefs().getLong("lastReviewDecline", 0) > 0);
        assertEquals(0, prefs().getLong("userSaidNo", 0));
    }

    @Test
    public void sendFeedbackOpensAMailChooserAndNoThanksJustCloses() {
        MainActivity activity = promptOnTwelfthOpen();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Send feedback is the positive button of the dialog that follows a no.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent as its EXTRA_INTENT, so the address and subject are
        // read from the inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@tipsite.example", mail.getDataString());
        assertEquals("NerdyTips Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        activity = promptOnTwelfthOpen();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The feedback dialog is kept before the click so that it can be checked after the click
        // closes it.
        Dialog feedback = ShadowDialog.getLatestDialog();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(feedback.isShowing());
        // No thanks only dismisses; nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
