/*
 * Sign-in screen. It checks the email format and the password locally before calling Parse login,
 * sends a password reset email on request, and opens registration. A successful login, or a
 * session already stored on the device, starts MainActivity and finishes this activity, so Back
 * does not return to the form.
 */
package com.bravivo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.bravivo.Objects.User;

public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_layout);

        final View Reg_Button = findViewById(R.id.reg_btn);
        final View Login_Button = findViewById(R.id.login_btn);
        final View Forget_Button = findViewById(R.id.forget_btn);
        final EditText login_email = (EditText)findViewById(R.id.login_email);
        final EditText login_pw = (EditText)findViewById(R.id.login_pw);

        Reg_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Reg_Activity = new Intent();
                Reg_Activity.setClass(LoginActivity.this, RegisterActivity.class);
                startActivity(Reg_Activity);
            }
        });
        
        Login_Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order: the email pattern first, then Utils.checkPassword. Only the
				// first failing field gets an error, and the network call happens only when both
				// pass.
				if(!Patterns.EMAIL_ADDRESS.matcher(login_email.getText()).matches()){
	            	login_email.setError("電郵錯誤"); 
				}else if(!Utils.checkPassword(login_pw.getText().toString())){
	            	login_pw.setError("密碼錯誤");
	            }else{
                    User.logInInBackground(login_email.getText().toString(), login_pw.getText().toString(), new LogInCallback() {
                        public void done(ParseUser user, ParseException e) {
                            if (e == null) {
                                // Covers a callback with neither a user nor an error, which still
                                // counts as a failed login.
                                if (user == null) {
                                    Toast.makeText(getApplicationContext(), "Cannot Login", Toast.LENGTH_LONG).show();

                                } else {
                                    Intent MainActivity = new Intent();
                                    MainActivity.setClass(LoginActivity.this, com.bravivo.MainActivity.class);
                                    startActivity(MainActivity);
                                    // Finishing removes the login screen from the back stack.
                                    finish();
                                }
                            } else {
                                e.printStackTrace();
                                // Login failed
                                // Parse returns OBJECT_NOT_FOUND for a wrong email/password pair.
                                // Both fields are marked because either one may be wrong. Other
                                // codes show the raw exception.
                                if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                    login_email.setError("電郵密碼錯誤");
                                    login_pw.setError("電郵密碼錯誤");
                                }else{
                                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
	            }
			}
		});

        Forget_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reset needs only a well-formed email. The password field is not checked.
                if (!Patterns.EMAIL_ADDRESS.matcher(login_email.getText()).matches()) {
                    login_email.setError("電郵錯誤");
                } else {
                    User.requestPasswordResetInBackground(login_email.getText().toString(), new RequestPasswordResetCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Toast.makeText(getApplicationContext(), "己發送重置密碼電郵", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });

        // With a cached current user the form is skipped and MainActivity opens directly. The
        // layout and listeners above are still set up first, though they are not used.
        if(User.getCurrentUser() != null){
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }

    }

}
