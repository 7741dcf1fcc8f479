/*
 * Walks the three registration screens against Backend. RegisterActivity takes the country and
 * number, RegisterSmsCodeActivity checks the code texted by Backend or a text the SIM delivers,
 * and RegisterUserDataActivity collects name and birthday before MainActivity opens. press clicks
 * a handler's view and runs the looper past the app's delays, error waits for and dismisses the
 * error dialog, and next returns the screen the last one started. button is static and also used
 * by MessageTest.
 */
package com.melrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.AddressBookProvider;

public class RegistrationTest extends AppTest {

    /**
     * Finds the view in the activity's window whose click handler has this name.
     */
    static View button(Activity activity, String handler) {
        return TestViews.withOnClick(activity.getWindow().getDecorView(), handler);
    }

    /** Runs the main looper past the app's 100 ms button-press delays. */
    static void press(Activity activity, String handler) {
        button(activity, handler).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits for the app's error dialog, closes it with its button and returns its message. */
    static String error() {
        // A one-element array lets the lambda below hand the message view out.
        TextView[] message = new TextView[1];
        // The assignment inside the condition captures the message view only once a showing dialog
        // contains one.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && (message[0] = ShadowDialog.getLatestDialog().findViewById(R.id.errorMessage)) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Closes the dialog with its hide button and runs 100 ms of looper time, then checks that
        // it really closed.
        dialog.findViewById(R.id.hideButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
        return message[0].getText().toString();
    }

    private void simCountry(String iso) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }

    private static String newNumber() {
        // A random seven-digit number from 5000000 to 8999999, so runs seldom collide on one
        // Backend.
        return String.valueOf(5_000_000 + (int) (Math.random() * 4_000_000));
    }

    private static String lastCode(String phone) {
        List<String> sms = Backend.smsTo(phone);
        // Keeps only the digits of the newest SMS, e.g. Code: 4821 gives 4821.
        return sms.get(sms.size() - 1).replaceAll("\\D", "");
    }

    private RegisterSmsCodeActivity smsCodeScreen(String number) {
        // Starts Backend, sets a US SIM, enters the number and presses next, then returns the code
        // screen that opens.
        Backend.start();
        simCountry("us");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.phoneNumber)).setText(number);
        press(register, "onClickNextStep");
        return next(register, RegisterSmsCodeActivity.class);
    }

    /** A text as the radio hands it over: a GSM SMS-DELIVER PDU, UCS-2 encoded. */
    private static byte[] pdu(String from, String text) {
        // Sender digits as semi-octets, padded with F when their count is odd; the plus and other
        // non-digits are dropped.
        String digits = from.replaceAll("\\D", "") + (from.replaceAll("\\D", "").length() % 2 == 1 ? "F" : "");
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // No service-centre address, the SMS-DELIVER first octet, the sender's digit count and the
        // international type of address.
        pdu.writeBytes(new byte[] {0, 4, (byte) from.replaceAll("\\D", "").length(), (byte) 0x91});
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written with its digits swapped, e.g. 1 and 5 become the byte 0x51.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // Protocol id 0, data coding 8 for UCS-2, seven timestamp octets, then the body's length
        // in bytes.
        pdu.writeBytes(new byte[] {0, 8, 0x41, 0x10, 0x10, 0x21, 0x43, 0x65, 0, (byte) body.length});
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    @Test
    public void aNewUserRegistersThroughThreeScreensAndLandsOnTheMainScreen() {
        AddressBookProvider.add("Anna Friend", "+1 555-0100");
        String number = newNumber();
        RegisterSmsCodeActivity smsCode = smsCodeScreen(number);
        ((EditText) smsCode.findViewById(R.id.smsCode)).setText(lastCode("+1" + number));
        press(smsCode, "onClickNextStep");

        RegisterUserDataActivity userData = next(smsCode, RegisterUserDataActivity.class);
        press(userData, "onClickNextStep");
        assertEquals(app.getString(R.string.register_invalid_fullname), error());
        press(userData, "onClickChangeBirthday");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's months are zero-based, so month 2 is March: shown as 7 March 1990 and
        // stored as 1990-3-7.
        picker.updateDate(1990, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7 March 1990", ((TextView) userData.findViewById(R.id.birthday)).getText().toString());
        ((EditText) userData.findViewById(R.id.fullname)).setText("New User");
        press(userData, "onClickNextStep");

        MainActivity main = next(userData, MainActivity.class);
        assertTrue(main.getIntent().getBooleanExtra("register_complete", false));
        // The stored number is the country code and number without a plus.
        assertEquals("1" + number, prefs().getString("melrinex_phone_number", ""));
        assertEquals("New User", prefs().getString("melrinex_fullname", ""));
        assertEquals("1990-3-7", prefs().getString("melrinex_melrinex", ""));
        assertEquals(userData.userId, prefs().getString("melrinex_user_id", ""));
        assertTrue(prefs().getString("melrinex_access_token", "").length() > 0);
    }

    @Test
    public void theCountryComesFromTheSimOrTheDialogAndBadNumbersAreRefused() {
        simCountry("de");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView code = register.findViewById(R.id.countryPhoneCode);
        TextView country = register.findViewById(R.id.countryLists);
        // A de SIM preselects Germany with +49.
        assertEquals("+49 Germany", code.getText() + " " + country.getText());
        press(register, "onClickSelectCountry");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("+33 France", code.getText() + " " + country.getText());
        // An empty number, one with a letter and a five-digit one are each refused with the same
        // error.
        for (String bad : new String[] {"", "55501a0", "12345"}) {
            ((EditText) register.findViewById(R.id.phoneNumber)).setText(bad);
            press(register, "onClickNextStep");
            assertEquals(app.getString(R.string.register_invalid_phone_number), error());
        }
        // None of the refused attempts left the screen.
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void emptyAndWrongCodesAreRefusedAndAnIncomingSmsFillsTheCode() {
        String number = newNumber();
        RegisterSmsCodeActivity smsCode = smsCodeScreen(number);
        // An empty code gives the general SMS error, not the invalid-code one.
        press(smsCode, "onClickNextStep");
        assertEquals(app.getString(R.string.register_sms_error), error());
        String code = lastCode("+1" + number);
        ((EditText) smsCode.findViewById(R.id.smsCode)).setText(code.equals("1234") ? "4321" : "1234");
        press(smsCode, "onClickNextStep");
        assertEquals(app.getString(R.string.register_invalid_sms_code), error());

        // A received text with no digits in it is rejected with the SMS error.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu("+15550000", "Melrinex code:")}));
        assertEquals(app.getString(R.string.register_sms_error), error());
        List<String> sms = Backend.smsTo("+1" + number);
        // Resending Backend's real text as an incoming SMS fills the field and moves on without a
        // press.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu("+15550000", sms.get(sms.size() - 1))}));
        RegisterUserDataActivity userData = next(smsCode, RegisterUserDataActivity.class);
        assertEquals(code, ((TextView) smsCode.findViewById(R.id.smsCode)).getText().toString());
        assertEquals("1" + number, userData.phoneNumber);
    }

    @Test
    public void aRefusedRegistrationShowsTheErrorAndClosesTheProgressDialog() {
        Backend.start();
        GCMRegistrar.register(app, "test");
        // Starting directly on the data screen with a wrong access token makes Backend refuse the
        // registration.
        RegisterUserDataActivity userData = Robolectric.buildActivity(RegisterUserDataActivity.class,
                new Intent(app, RegisterUserDataActivity.class).putExtra("phone_number", "1" + newNumber())
                        .putExtra("access_token", "wrong").putExtra("user_id", "0")).setup().get();
        ((EditText) userData.findViewById(R.id.fullname)).setText("New User");
        press(userData, "onClickNextStep");
        assertEquals(app.getString(R.string.error_try_later), error());
        // The progress dialog must close after the failure as well.
        waitUntil(() -> !userData.progressDialog.isShowing());
    }

    @Test
    public void afterTheCountdownTheUserTextsTheBackendAndChecksDelivery() {
        String number = newNumber();
        RegisterSmsCodeActivity smsCode = smsCodeScreen(number);
        // Shortens the countdown to one second so the send-SMS layout appears quickly.
        smsCode.timeoutSeconds = 1;
        waitUntil(() -> smsCode.sendSmsLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, smsCode.waitSmsLayout.getVisibility());
        assertEquals("0:00", smsCode.timerTextView.getText().toString());

        // sendSms opens the SMS composer addressed to Backend's number, with the user id as the
        // body.
        press(smsCode, "sendSms");
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(smsCode).getNextStartedActivity()) != null);
        Intent composer = started[0];
        assertEquals(Intent.ACTION_SENDTO, composer.getAction());
        assertEquals("smsto:+15550000", composer.getDataString());
        assertEquals("User ID: " + smsCode.userId, composer.getStringExtra("sms_body"));
        waitUntil(() -> smsCode.checkDeliverySmsLayout.getVisibility() == View.VISIBLE);
        // Before Backend has the text, the delivery check reports not delivered.
        press(smsCode, "checkSmsDelivery");
        assertEquals(app.getString(R.string.register_check_delivery_not_delivered), error());

        // Backend now receives that text from the user's number, so the next check passes.
        Backend.receiveSms("+1" + number, "+15550000", composer.getStringExtra("sms_body"));
        press(smsCode, "checkSmsDelivery");
        assertEquals("1" + number, next(smsCode, RegisterUserDataActivity.class).phoneNumber);
    }
}
