package unnamed;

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
    public void SetId(String str) {
    }

    public SmsGateway(Context context, IEvent iEvent) {
        this.context = context;
        this.eventListener = iEvent;
    }

    public void sendSms(String str, String str2, String str3) {
        String str4;
        Context context = this.context;
        Intent intent = new Intent("SMS_SENT");
        int i = 0;
        // 33554432 is PendingIntent.FLAG_MUTABLE, used above API level 30
        if (Build.VERSION.SDK_INT > 30) {
            str4 = null;
            i = 33554432;
        } else {
            str4 = null;
        }
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, i);
        Context context2 = this.context;
        Intent intent2 = new Intent("SMS_DELIVERED");
        int i2 = Build.VERSION.SDK_INT > 30 ? 33554432 : 0;
        PendingIntent broadcast2 = PendingIntent.getBroadcast(context2, 0, intent2, i2);
        // Replace the previous call's status receivers, so that each status is reported once
        if (this.sentReceiver != null) {
            this.context.unregisterReceiver(this.sentReceiver);
            this.context.unregisterReceiver(this.deliveredReceiver);
        }
        this.context.registerReceiver(this.sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context3, Intent intent3) {
                IEvent iEvent;
                StringBuilder sb;
                String str6;
                int resultCode = getResultCode();
                if (resultCode != -1) {
                    if (resultCode != 1) {
                        if (resultCode != 2) {
                            if (resultCode != 3) {
                                if (resultCode != 4 || SmsGateway.this.statusCallback == null) {
                                    return;
                                }
                                iEvent = SmsGateway.this.eventListener;
                                sb = new StringBuilder();
                                sb.append(SmsGateway.this.statusCallback);
                                str6 = "(\\\"No service\\\")";
                            } else if (SmsGateway.this.statusCallback == null) {
                                return;
                            } else {
                                iEvent = SmsGateway.this.eventListener;
                                sb = new StringBuilder();
                                sb.append(SmsGateway.this.statusCallback);
                                str6 = "(\\\"Null PDU\\\")";
                            }
                        } else if (SmsGateway.this.statusCallback == null) {
                            return;
                        } else {
                            iEvent = SmsGateway.this.eventListener;
                            sb = new StringBuilder();
                            sb.append(SmsGateway.this.statusCallback);
                            str6 = "(\\\"Radio off\\\")";
                        }
                    } else if (SmsGateway.this.statusCallback == null) {
                        return;
                    } else {
                        iEvent = SmsGateway.this.eventListener;
                        sb = new StringBuilder();
                        sb.append(SmsGateway.this.statusCallback);
                        str6 = "(\\\"Generic failure\\\")";
                    }
                } else if (SmsGateway.this.statusCallback == null) {
                    return;
                } else {
                    iEvent = SmsGateway.this.eventListener;
                    sb = new StringBuilder();
                    sb.append(SmsGateway.this.statusCallback);
                    str6 = "(\\\"Message sent\\\")";
                }
                iEvent.OnEvent(sb.append(str6).toString());
            }
        }, new IntentFilter("SMS_SENT"));
        this.context.registerReceiver(this.deliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context3, Intent intent3) {
                IEvent iEvent;
                StringBuilder sb;
                String str6;
                int resultCode = getResultCode();
                if (resultCode == -1) {
                    if (SmsGateway.this.statusCallback == null) {
                        return;
                    }
                    iEvent = SmsGateway.this.eventListener;
                    sb = new StringBuilder();
                    sb.append(SmsGateway.this.statusCallback);
                    str6 = "(\\\"SMS delivered\\\")";
                } else if (resultCode != 0 || SmsGateway.this.statusCallback == null) {
                    return;
                } else {
                    iEvent = SmsGateway.this.eventListener;
                    sb = new StringBuilder();
                    sb.append(SmsGateway.this.statusCallback);
                    str6 = "(\\\"SMS not delivered\\\")";
                }
                iEvent.OnEvent(sb.append(str6).toString());
            }
        }, new IntentFilter("SMS_DELIVERED"));
        SmsManager smsManager = SmsManager.getDefault();
        int length = str2.length();
        if (length <= 160 && !str3.toLowerCase().contains("multipart")) {
            smsManager.sendTextMessage(str, str4, str2, broadcast, broadcast2);
            return;
        }
        ArrayList<PendingIntent> arrayList = new ArrayList<>();
        ArrayList<PendingIntent> arrayList2 = new ArrayList<>();
        ArrayList<String> divideMessage = smsManager.divideMessage(str2);
        for (int i3 = 0; i3 < divideMessage.size(); i3++) {
            arrayList.add(i3, broadcast);
            arrayList2.add(i3, broadcast2);
        }
        smsManager.sendMultipartTextMessage(str, null, divideMessage, arrayList, arrayList2);
    }

    public void setSmsCallback(String str) {
        this.smsCallback = str;
        if (str.compareTo("null") == 0 || str.compareTo("") == 0) {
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

    public void setStatusCallback(String str) {
        this.statusCallback = str;
    }

    public final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Object[] objArr = (Object[]) extras.get("pdus");
                SmsMessage[] smsMessageArr = new SmsMessage[objArr.length];
                String str2 = "";
                for (int i = 0; i < smsMessageArr.length; i++) {
                    smsMessageArr[i] = SmsMessage.createFromPdu((byte[]) objArr[i]);
                    String originatingAddress = smsMessageArr[i].getOriginatingAddress();
                    str2 = LogStringBuilder.of(str2).append(smsMessageArr[i].getMessageBody().toString()).toString();
                    if (SmsGateway.this.smsCallback != null && i == smsMessageArr.length - 1) {
                        str2 = CardViewImpl.escapeString(str2).replace("\\\"", "\\u0022");
                        if (originatingAddress != null) {
                            originatingAddress = CardViewImpl.escapeString(originatingAddress).replace("\\\"", "\\u0022");
                        }
                        IEvent iEvent = SmsGateway.this.eventListener;
                        str = SmsGateway.this.smsCallback;
                        iEvent.OnEvent(str + "(\\\"" + originatingAddress + "\\\",\\\"" + str2 + "\\\")");
                    }
                }
            }
        }
    };
}
