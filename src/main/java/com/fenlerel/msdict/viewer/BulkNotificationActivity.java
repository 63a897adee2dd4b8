package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Shows the bulk promo named by the remote config; its button leads to the premium offer.
 */
public class BulkNotificationActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        setTitle(config.getString("bulk_notification_title"));
        TextView text = new TextView(this);
        text.setText(Html.fromHtml(config.getString("bulk_notification_text")));
        Button button = new Button(this);
        button.setText(R.string.btn_ok);
        button.setOnClickListener(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(button);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        // Without a target screen MainActivity opens the premium offer for the bulk promo.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.fenlerel.msdict.intent.action.BULK_PROMO");
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }
}
