/*
 * Robolectric tests of the account screens. They drive LoginActivity, RegisterActivity and
 * RuleActivity through their views, then check the fields' error texts, the next started activity,
 * toasts and the rows on the local server. Every test starts logged out. Tests that need an
 * existing account make one with Helpers.signUp, which logs that account in, so they log out again
 * before using the screens. Server replies arrive on callbacks posted to the main looper, so await
 * runs that looper until a condition holds, while checks that need no server are asserted right
 * after the click.
 */
package com.bravivo;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.bravivo.Objects.User;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.bravivo.Helpers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, register, terms, log in and password reset, against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs before every test, so no test inherits another's session.
     */
    @Before
    public void logOut() {
        ParseUser.logOut();
    }

    /**
     * Null when the field has no error, so both assertNull and assertEquals can use it.
     */
    private static String error(EditText field) {
        return field.getError() == null ? null : field.getError().toString();
    }

    /**
     * Takes the next started Intent off the shadow's queue and returns its class name. A
     * NullPointerException follows if nothing was started.
     */
    private static String started(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherOpensLoginWhenNobodyIsLoggedIn() {
        // Checks the manifest wiring: the application class and the launcher activity.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BravivoApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // With nobody logged in, LoginActivity stays open. The login test below shows it finishing
        // once a session exists.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginFormChecksNeedNoServer() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = activity.findViewById(R.id.login_email);
        EditText password = activity.findViewById(R.id.login_pw);
        // Each bad value is tried with the other field valid, so each error comes from a check of
        // its own. The second try uses a seven-character password.
        email.setText("not-an-email");
        password.setText(Helpers.PASSWORD);
        activity.findViewById(R.id.login_btn).performClick();
        assertEquals("電郵錯誤", error(email));

        email.setText("someone@test.example");
        password.setText("1234567");
        activity.findViewById(R.id.login_btn).performClick();
        assertEquals("密碼錯誤", error(password));
        // Neither attempt starts an activity or logs anyone in, so these checks need no server.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(User.getCurrentUser());
    }

    /**
     * Fills every field of a new RegisterActivity and taps create, with a fixed phone number. The
     * caller waits for the outcome.
     */
    private static RegisterActivity register(String email, String nickname) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.reg_email)).setText(email);
        ((EditText) activity.findViewById(R.id.reg_pw)).setText(Helpers.PASSWORD);
        ((EditText) activity.findViewById(R.id.reg_nickname)).setText(nickname);
        ((EditText) activity.findViewById(R.id.reg_phone)).setText("91234567");
        activity.findViewById(R.id.create_ac).performClick();
        return activity;
    }

    @Test
    public void registerCreatesTheUser() throws Exception {
        // Helpers.email gives a fresh address each run, so the account cannot already exist on the
        // server.
        String email = Helpers.email("register");
        RegisterActivity activity = register(email, "小明");
        await(activity::isFinishing);
        // The user is found by username, which must equal the e-mail address given at
        // registration.
        User user = (User) User.getQuery().whereEqualTo("username", email).getFirst();
        assertEquals(email, user.getEmail());
        assertEquals("小明", user.getNickname());
        assertEquals("91234567", user.getPhone());
    }

    @Test
    public void registerRefusesATakenEmailAndAnEmptyNickname() throws Exception {
        // signUp logs the new user in, so the test logs out before registering with the same
        // address.
        String email = Helpers.signUp("先到").getUsername();
        ParseUser.logOut();
        RegisterActivity taken = register(email, "後到");
        EditText takenEmail = taken.findViewById(R.id.reg_email);
        await(() -> "電郵已使用".equals(error(takenEmail)));
        assertFalse(taken.isFinishing());

        // The nickname error is asserted without await, since the click sets it directly. The
        // sleep then leaves time for any server call to finish the activity, which must not
        // happen.
        RegisterActivity noNickname = register(Helpers.email("register"), "");
        assertEquals("需填寫暱稱", error(noNickname.findViewById(R.id.reg_nickname)));
        Thread.sleep(500);
        assertFalse(noNickname.isFinishing());
        assertNull(User.getCurrentUser());
    }

    @Test
    public void termsOpenFromRegisterAndClose() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.rule_btn).performClick();
        Intent intent = shadowOf(register).getNextStartedActivity();
        // The Intent from the tap is built into a real RuleActivity to check what it shows and
        // that its back button closes it.
        RuleActivity rules = (RuleActivity) Robolectric.buildActivity(RuleActivity.class, intent).setup().get();
        assertEquals(RuleActivity.class.getName(), intent.getComponent().getClassName());
        // The shadow WebView loads nothing, so the test checks the URL it was given and,
        // separately, that the asset opens.
        assertEquals("file:///android_asset/tou.html", shadowOf((WebView) rules.findViewById(R.id.rule_webview)).getLastLoadedUrl());
        rules.getAssets().open("tou.html").close();
        rules.findViewById(R.id.back_btn).performClick();
        assertTrue(rules.isFinishing());
    }

    @Test
    public void logInChecksThePasswordAndKeepsTheSession() throws Exception {
        String email = Helpers.signUp("阿華").getUsername();
        ParseUser.logOut();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText emailField = activity.findViewById(R.id.login_email);
        EditText password = activity.findViewById(R.id.login_pw);
        emailField.setText(email);
        password.setText("wrongpassword");
        activity.findViewById(R.id.login_btn).performClick();
        // A wrong password sets the same error on both fields.
        await(() -> "電郵密碼錯誤".equals(error(password)));
        assertEquals("電郵密碼錯誤", error(emailField));

        password.setText(Helpers.PASSWORD);
        activity.findViewById(R.id.login_btn).performClick();
        await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), started(activity));
        assertEquals("阿華", User.getCurrentUser().getNickname());

        // A new LoginActivity finishes at once and starts MainActivity, because the session from
        // the login above persists.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), started(again));
    }

    @Test
    public void forgottenPasswordSendsAResetMail() throws Exception {
        String email = Helpers.signUp("阿玲").getUsername();
        ParseUser.logOut();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        activity.findViewById(R.id.forget_btn).performClick();
        await(() -> "己發送重置密碼電郵".equals(ShadowToast.getTextOfLatestToast()));
        // The mail itself is checked in the log that the local server writes, matched by the
        // address.
        await(() -> new String(Files.readAllBytes(Paths.get("stubs/parse-server/mail.log")), StandardCharsets.UTF_8)
                .contains("password reset to " + email));
    }
}
