/*
 * Shows one alert built from the title and message extras that the launcher's error screen sends,
 * and ends the process when OK is pressed.
 */
package fendevik.studio.tictactoe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String msg = null;
        String title = null;
        // Either extra may be missing. A null title falls back to "ERROR", and a null message to
        // the two generic resource strings joined by a space.
        if (null != getIntent()) {
            Bundle extras = getIntent().getExtras();

            if (null != extras) {
                msg = extras.getString("EXCEPTION_MSG");
                title = extras.getString("EXCEPTION_TITLE");
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title == null ? "ERROR" : title)
                .setMessage(msg == null ? getString(R.string.error_occured) + " " + getString(R.string.dialog_error_main) : msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK kills the whole process instead of finishing the activity, so the app
                        // starts fresh the next time it is opened.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });

        builder.create().show();
    }
}
