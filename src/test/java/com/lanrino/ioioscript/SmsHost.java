/*
 * Plays the phone network and the user for a running script: act clicks the app's buttons in a
 * fixed order and answers each one through Robolectric shadows, and pdu builds the raw bytes of an
 * incoming text message. Each answer is prepared right after, or just before, the click it belongs
 * to.
 */
package com.lanrino.ioioscript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone network and the user, on the buttons Send, Call, Dial and Contacts: the network confirms the
 * sent SMS and its delivery and brings one in; the dialled number answers and hangs up; the user picks the
 * first of two contacts.
 */
public class SmsHost implements ScriptHost.Action {
    /** The activities that the app started: the call, then the dialler. */
    public final List<Intent> started = new ArrayList<>();

    @Override
    public void act(ScriptHost host) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        host.click("Send");
        // Read straight after the Send click, so the last sent message is the one that click
        // produced.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        System.out.println("sms to " + sent.getDestinationAddress() + ": " + sent.getText());
        // The sent callback fires before the delivery callback, as on a real network, and both
        // report RESULT_OK.
        sent.getSentIntent().send(context, Activity.RESULT_OK, null);
        sent.getDeliveryIntent().send(context, Activity.RESULT_OK, null);
        // The receiver gets one PDU under "pdus", and only receivers that hold BROADCAST_SMS can
        // send this broadcast.
        context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus",
                new Object[]{pdu("+15550199", "Meet at 6, \"the\" café")}), "android.permission.BROADCAST_SMS");
        host.run(100).click("Call");
        // getNextStartedActivity takes intents off a queue in start order, so started gets the
        // call intent first and then the dialler intent.
        started.add(shadowOf(host.activity).getNextStartedActivity());
        host.click("Dial");
        started.add(shadowOf(host.activity).getNextStartedActivity());
        System.out.println("started " + started);
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Going off-hook and then idle plays a call that is answered and then hung up.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+15550102");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER));
        contacts.setResults(new Object[][]{{"Ada Lovelace", "+15550111"}, {"Alan Turing", "+15550112"}});
        // The cursor is registered before Contacts is clicked, so the picker's query on the phone
        // URI returns these two rows.
        shadowOf(context.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contacts);
        host.run(100).click("Contacts");
        // Item 0 is the first cursor row.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    }

    /** An SMS-DELIVER PDU (no service centre) from an international number, with the text in UCS-2. */
    public static byte[] pdu(String number, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = number.replace("+", "");
        // Service centre address length zero, so no service centre follows.
        out.write(0);
        out.write(0x04);
        // The address length counts digits, not bytes: "+15550199" gives 8.
        out.write(digits.length());
        out.write(0x91);
        // Digits go two to a byte, so an odd count gets an F filler nibble.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int n = 0; n < padded.length(); n += 2) {
            // Each pair is stored swapped. For example, "15550199" becomes 0x51, 0x55, 0x10 and
            // 0x99.
            out.write(Character.digit(padded.charAt(n + 1), 16) << 4 | Character.digit(padded.charAt(n), 16));
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // Protocol identifier, data coding scheme, a seven-byte timestamp, then the user data
        // length in bytes. For example, the 21-character test text gives 42.
        out.write(new byte[]{0, 0x08, 0x52, 0x10, 0x11, 0x21, 0x43, 0x65, 0, (byte) body.length}, 0, 10);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
