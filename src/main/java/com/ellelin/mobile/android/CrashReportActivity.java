/*
 * Displays a crash report body from the launching intent. The send button hands a mail to a
 * chooser and then finishes with RESULT_OK. The mail carries that body, a subject built from the
 * project name, app version and uid, and an optional attachment.
 */
package com.ellelin.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ellelin.mobile.BuildConfig;
import com.ellelin.mobile.R;

/**
 * Shows a crash report (extras uid, body, appVersion and the optional attachment URI). Sending
 * mails it to BuildConfig.crashReportEmail and returns RESULT_OK, which ends the game.
 */
public class CrashReportActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crash_report);
        ((TextView) findViewById(R.id.crash_report_body)).setText(getIntent().getStringExtra("body"));
        findViewById(R.id.crash_report_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        Intent intent = getIntent();
        // The message/rfc822 type offers the mail to apps that handle email messages; the subject
        // resource is formatted with project name, app version and uid, in that order.
        Intent mail = new Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{BuildConfig.crashReportEmail})
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.crash_report_subject,
                        BuildConfig.projectName, intent.getStringExtra("appVersion"),
                        intent.getStringExtra("uid")))
                .putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("body"));
        String attachment = intent.getStringExtra("attachment");
        if (attachment != null) {
            // The read-URI grant lets the chosen mail app open a content URI attachment, such as
            // one served by InternalFileProvider.
            mail.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachment))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(Intent.createChooser(mail, getString(R.string.crash_report_send)));
        // The result is set and the activity finished as soon as the chooser starts, so the caller
        // gets RESULT_OK even if no mail is sent.
        setResult(RESULT_OK);
        finish();
    }
}
