package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.gsm.SmsManager;
import android.telephony.gsm.SmsMessage;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import java.util.ArrayList;

public class SmsGateway implements IBase {
    public Context context;
    public IEvent eventListener;
    public String smsCallback;
    public String statusCallback;
    public BroadcastReceiver sentReceiver, deliveredReceiver;
    public boolean smsRegistered;
    @Override
    public void SetId(String id) {
    }

    public SmsGateway(Context context, IEvent iEvent) {
        this.context = context;
        this.eventListener = iEvent;
    }

    public void sendSms(String number, String message, String options) {
        Intent sentAction = new Intent("SMS_SENT");
        int sentFlags = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            sentFlags = PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent sentIntent = PendingIntent.getBroadcast(this.context, 0, sentAction, sentFlags);
        Intent deliveredAction = new Intent("SMS_DELIVERED");
        int deliveredFlags = Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent deliveredIntent = PendingIntent.getBroadcast(this.context, 0, deliveredAction, deliveredFlags);
        // Replace the previous call's status receivers, so that each status is reported once
        if (this.sentReceiver != null) {
            this.context.unregisterReceiver(this.sentReceiver);
            this.context.unregisterReceiver(this.deliveredReceiver);
        }
        this.context.registerReceiver(this.sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                IEvent iEvent;
                StringBuilder sb;
                String status;
                int resultCode = getResultCode();
                if (resultCode != Activity.RESULT_OK) {
                    if (resultCode != SmsManager.RESULT_ERROR_GENERIC_FAILURE) {
                        if (resultCode != SmsManager.RESULT_ERROR_RADIO_OFF) {
                            if (resultCode != SmsManager.RESULT_ERROR_NULL_PDU) {
                                if (resultCode != SmsManager.RESULT_ERROR_NO_SERVICE || SmsGateway.this.statusCallback == null) {
                                    return;
                                }
                                iEvent = SmsGateway.this.eventListener;
                                sb = new StringBuilder();
                                sb.append(SmsGateway.this.statusCallback);
                                status = "(\\\"No service\\\")";
                            } else if (SmsGateway.this.statusCallback == null) {
                                return;
                            } else {
                                iEvent = SmsGateway.this.eventListener;
                                sb = new StringBuilder();
                                sb.append(SmsGateway.this.statusCallback);
                                status = "(\\\"Null PDU\\\")";
                            }
                        } else if (SmsGateway.this.statusCallback == null) {
                            return;
                        } else {
                            iEvent = SmsGateway.this.eventListener;
                            sb = new StringBuilder();
                            sb.append(SmsGateway.this.statusCallback);
                            status = "(\\\"Radio off\\\")";
                        }
                    } else if (SmsGateway.this.statusCallback == null) {
                        return;
                    } else {
                        iEvent = SmsGateway.this.eventListener;
                        sb = new StringBuilder();
                        sb.append(SmsGateway.this.statusCallback);
                        status = "(\\\"Generic failure\\\")";
                    }
                } else if (SmsGateway.this.statusCallback == null) {
                    return;
                } else {
                    iEvent = SmsGateway.this.eventListener;
                    sb = new StringBuilder();
                    sb.append(SmsGateway.this.statusCallback);
                    status = "(\\\"Message sent\\\")";
                }
                iEvent.OnEvent(sb.append(status).toString());
            }
        }, new IntentFilter("SMS_SENT"));
        this.context.registerReceiver(this.deliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                IEvent iEvent;
                StringBuilder sb;
                String status;
                int resultCode = getResultCode();
                if (resultCode == Activity.RESULT_OK) {
                    if (SmsGateway.this.statusCallback == null) {
                        return;
                    }
                    iEvent = SmsGateway.this.eventListener;
                    sb = new StringBuilder();
                    sb.append(SmsGateway.this.statusCallback);
                    status = "(\\\"SMS delivered\\\")";
                } else if (resultCode != Activity.RESULT_CANCELED || SmsGateway.this.statusCallback == null) {
                    return;
                } else {
                    iEvent = SmsGateway.this.eventListener;
                    sb = new StringBuilder();
                    sb.append(SmsGateway.this.statusCallback);
                    status = "(\\\"SMS not delivered\\\")";
                }
                iEvent.OnEvent(sb.append(status).toString());
            }
        }, new IntentFilter("SMS_DELIVERED"));
        SmsManager smsManager = SmsManager.getDefault();
        int length = message.length();
        if (length <= 160 && !options.toLowerCase().contains("multipart")) {
            smsManager.sendTextMessage(number, null, message, sentIntent, deliveredIntent);
            return;
        }
        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        ArrayList<PendingIntent> deliveredIntents = new ArrayList<>();
        ArrayList<String> parts = smsManager.divideMessage(message);
        for (int i = 0; i < parts.size(); i++) {
            sentIntents.add(i, sentIntent);
            deliveredIntents.add(i, deliveredIntent);
        }
        smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, deliveredIntents);
    }

    public void setSmsCallback(String callback) {
        this.smsCallback = callback;
        if (callback.compareTo("null") == 0 || callback.compareTo("") == 0) {
            if (this.smsRegistered) this.context.unregisterReceiver(this.smsReceiver);
            this.smsRegistered = false;
            return;
        }
        if (this.smsRegistered) return;
        this.smsRegistered = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        this.context.registerReceiver(this.smsReceiver, intentFilter, "android.permission.BROADCAST_SMS", null);
    }

    public void setStatusCallback(String callback) {
        this.statusCallback = callback;
    }

    public final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Object[] pdus = (Object[]) extras.get("pdus");
                SmsMessage[] messages = new SmsMessage[pdus.length];
                String body = "";
                for (int i = 0; i < messages.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    String originatingAddress = messages[i].getOriginatingAddress();
                    body = LogStringBuilder.of(body).append(messages[i].getMessageBody().toString()).toString();
                    if (SmsGateway.this.smsCallback != null && i == messages.length - 1) {
                        body = CardViewImpl.escapeString(body).replace("\\\"", "\\u0022");
                        if (originatingAddress != null) {
                            originatingAddress = CardViewImpl.escapeString(originatingAddress).replace("\\\"", "\\u0022");
                        }
                        SmsGateway.this.eventListener.OnEvent(SmsGateway.this.smsCallback + "(\\\"" + originatingAddress + "\\\",\\\"" + body + "\\\")");
                    }
                }
            }
        }
    };
}
