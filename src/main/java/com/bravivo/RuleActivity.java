/*
 * Shows the terms page bundled in the app's assets as tou.html in a WebView, with a back button
 * that closes the screen.
 */
package com.bravivo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

public class RuleActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules_layout);

        final ImageView Back_Button = (ImageView) findViewById(R.id.back_btn);
        final WebView Rule_content = (WebView) findViewById(R.id.rule_webview);

        Back_Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // The android_asset path reads from the app package's assets folder, not from device
        // storage.
        Rule_content.loadUrl("file:///android_asset/tou.html");
    }
}
