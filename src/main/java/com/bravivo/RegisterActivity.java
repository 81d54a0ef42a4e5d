/*
 * Sign-up screen. The create button validates email, password, nickname and phone in that order
 * and marks the first bad field with an error. When all pass, it signs a new User up in the
 * background and closes the screen on success. A separate button opens RuleActivity to show the
 * terms page.
 */
package com.bravivo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.SignUpCallback;
import com.bravivo.Objects.User;

public class RegisterActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_layout);

        final RelativeLayout Create_Ac_Button = (RelativeLayout) findViewById(R.id.create_ac) ;
        final ImageView Back_Button = (ImageView) findViewById(R.id.back_btn);
        final TextView Rule_Button = (TextView) findViewById(R.id.rule_btn);

        final EditText reg_email=(EditText)findViewById(R.id.reg_email);
        final EditText reg_pw=(EditText)findViewById(R.id.reg_pw);
        final EditText reg_nickname = (EditText) findViewById(R.id.reg_nickname);
        final EditText reg_phone = (EditText) findViewById(R.id.reg_phone);

        Create_Ac_Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The email must match Android's built-in address pattern. The password check goes
                // to Utils.checkPassword, which accepts 8 to 20 characters.
                if (!Patterns.EMAIL_ADDRESS.matcher(reg_email.getText()).matches())
                    reg_email.setError("電郵錯誤");
                else if (!Utils.checkPassword(reg_pw.getText().toString()))
                {
                    reg_pw.setError("密碼錯誤 (需為8-20位)");
                } else if (reg_nickname.getText().length()==0)
                {
                    reg_nickname.setError("需填寫暱稱");
                } else if (reg_phone.getText().length()<8)
                {
                    reg_phone.setError("需填寫電話");
                } else
                {
                    final User user = new User();
                    user.setEmail(reg_email.getText().toString());
                    user.setPassword(reg_pw.getText().toString());
                    // The email doubles as the username, so both server uniqueness rules apply to
                    // the same typed value.
                    user.setUsername(reg_email.getText().toString());
                    user.setNickname(reg_nickname.getText().toString());
                    user.setPhone(reg_phone.getText().toString());

                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null)
                            {
                                finish();
                            } else if (e.getCode()==ParseException.EMAIL_TAKEN || e.getCode()==ParseException.USERNAME_TAKEN)
                                reg_email.setError("電郵已使用");
                            else
                                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        Back_Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        Rule_Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens RuleActivity on top of this screen; its back button finishes it and
                // returns here.
                Intent Rule_Activity = new Intent();
                Rule_Activity.setClass(RegisterActivity.this , RuleActivity.class);
                startActivity(Rule_Activity);
            }
        });
    }
}
