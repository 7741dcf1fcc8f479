package com.melrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.AddressBookProvider;

public class RegistrationTest extends AppTest {

    static View button(android.app.Activity activity, String handler) {
        return TestViews.withOnClick(activity.getWindow().getDecorView(), handler);
    }

    @Test
    public void aNewUserRegistersThroughThreeScreensAndLandsOnTheMainScreen() {
        Backend.start();
        AddressBookProvider.add("Anna Friend", "+1 555-0100");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        String number = String.valueOf(5_000_000 + (int) (Math.random() * 4_000_000));

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals("+1", ((TextView) register.findViewById(R.id.countryPhoneCode)).getText().toString());
        ((EditText) register.findViewById(R.id.phoneNumber)).setText(number);
        button(register, "onClickNextStep").performClick();

        RegisterSmsCodeActivity smsCode = next(register, RegisterSmsCodeActivity.class);
        List<String> sms = Backend.smsTo("+1" + number);
        ((EditText) smsCode.findViewById(R.id.smsCode)).setText(sms.get(sms.size() - 1).replaceAll("\\D", ""));
        button(smsCode, "onClickNextStep").performClick();

        RegisterUserDataActivity userData = next(smsCode, RegisterUserDataActivity.class);
        ((EditText) userData.findViewById(R.id.fullname)).setText("New User");
        button(userData, "onClickNextStep").performClick();

        MainActivity main = next(userData, MainActivity.class);
        assertTrue(main.getIntent().getBooleanExtra("register_complete", false));
        assertEquals("+1" + number, prefs().getString("melrinex_phone_number", ""));
        assertEquals("New User", prefs().getString("melrinex_fullname", ""));
        assertTrue(prefs().getString("melrinex_access_token", "").length() > 0);
    }
}
