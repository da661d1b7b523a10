/*
 * Handles the confirm button of a manual-entry dialog: it reads the host and port text, parses the
 * port as a base-10 int and asks MainActivity to connect to a ServerInfo named "Manual". Port text
 * that is empty, non-numeric or outside int range falls back to 5050, and an empty host means no
 * connection is made.
 */
package app.display;

import android.content.DialogInterface;
import android.widget.EditText;

import com.zensabex.caboose.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ManualServerListener implements DialogInterface.OnClickListener {
    public final EditText hostField;
    public final EditText portField;
    public final MainActivity activity;

    public ManualServerListener(EditText hostField, EditText portField, MainActivity activity) {
        this.hostField = hostField;
        this.portField = portField;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String host = this.hostField.getText().toString();
        String portText = this.portField.getText().toString();
        Intrinsics.checkNotNullParameter(portText, "<this>");
        int length = portText.length();
        Integer parsedPort = null;
        // Parses like Kotlin's String.toIntOrNull(): digits are accumulated as a negative number
        parse:
        if (length != 0) {
            int start;
            boolean negative;
            // Accumulating as a negative lets the limit reach Integer.MIN_VALUE when the text
            // starts with '-', a value that has no positive counterpart in int.
            int limit = -Integer.MAX_VALUE;
            char firstChar = portText.charAt(0);
            // Characters below '0' include '+' and '-'. A lone sign is rejected, and any other
            // such character ends parsing with no result.
            if (firstChar < '0') {
                if (length == 1) {
                    break parse;
                }
                start = 1;
                if (firstChar == '-') {
                    negative = true;
                    limit = Integer.MIN_VALUE;
                } else if (firstChar == '+') {
                    negative = false;
                } else {
                    break parse;
                }
            } else {
                start = 0;
                negative = false;
            }

            // MIN_VALUE / 36 is -59652323. The exact bound limit / 10 (-214748364 for unsigned or
            // '+' input) replaces it the first time result drops below it.
            int limitForMaxRadix = Integer.MIN_VALUE / Character.MAX_RADIX;
            int limitBeforeMul = limitForMaxRadix;
            int result = 0;
            for (int i = start; i < length; i++) {
                int digit = Character.digit((int) portText.charAt(i), 10);
                if (digit < 0) {
                    break parse;
                }
                if (result < limitBeforeMul) {
                    if (limitBeforeMul != limitForMaxRadix) {
                        break parse;
                    }
                    limitBeforeMul = limit / 10;
                    if (result < limitBeforeMul) {
                        break parse;
                    }
                }
                result *= 10;
                // Checking result < limit + digit before subtracting keeps the value from wrapping
                // past the limit.
                if (result < limit + digit) {
                    break parse;
                }
                result -= digit;
            }
            // Example: "5050" runs 0, -5, -50, -505, -5050 and is then negated to 5050; "-1" keeps
            // its sign and is passed on as port -1.
            parsedPort = negative ? result : -result;
        }

        int port = parsedPort != null ? parsedPort : 5050;
        // The port is computed even when the host is empty, but nothing is connected in that case.
        if (host.length() > 0) {
            ServerInfo server = new ServerInfo("Manual", host, port);
            activity.connectTo(server);
        }
    }
}
