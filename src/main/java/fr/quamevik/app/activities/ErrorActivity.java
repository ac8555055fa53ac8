/*
 * Shows a crash report taken from the launching intent and offers a restart. onCreate fills the
 * report text from the "error" extra, and the restart button starts DOMainActivity and then closes
 * this screen.
 */
package fr.quamevik.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.quamevik.app.R;

/**
 * Started by ExceptionHandler after a crash: shows the report passed under "error" and offers to
 * start the app again.
 */
public class ErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        TextView errorTextView = (TextView) findViewById(R.id.errorTextView);
        errorTextView.setText(getIntent().getStringExtra("error"));

        Button restartButton = (Button) findViewById(R.id.restartButton);
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ErrorActivity.this, DOMainActivity.class);
                // CLEAR_TOP removes any activities above an existing main screen, and NEW_TASK
                // lets it start in a fresh task, so the restart does not stack on old screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Closing this screen keeps Back in the restarted app from returning to the
                // report.
                finish();
            }
        });
    }
}
