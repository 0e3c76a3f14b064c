/*
 * Builds distress text messages and sends them to a number held in resources. The four public send
 * methods differ only in the template, emergency or assistance, and an event type code: "1" for
 * ping and "2" for out of trip. createSMS stamps the current time in seconds and adds a Base64
 * SHA3-224 digest over the channel, device, time and a key from resources. sendSms then hands the
 * text to the default SmsManager.
 */
package ie.velvinor.jalmeria.utils;

import android.content.Context;
import android.telephony.SmsManager;

import ie.velvinor.delphinus.DelphinusApplication;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Date;

import org.spongycastle.crypto.digests.SHA3Digest;

import jalmeria.R;

public class SMSClient {

    private static final String CHANNEL_NAME = "8WST";
    private static final String SMS_FORMAT_VERSION = "1";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile SMSClient instance;

    private String hmacKey;
    private String smsNumber;

    /**
     * After the channel come the format version, digest, event type, device name and event time,
     * then a fixed message type (1 here, 2 in the assistance template), then latitude and
     * longitude.
     */
    private static final String emergencySMSMessageTemplate = CHANNEL_NAME + ",%1$s,%2$s,%3$s,%4$s,%5$s,1,%6$s,%7$s";
    private static final String assistanceSMSMessageTemplate = CHANNEL_NAME + ",%1$s,%2$s,%3$s,%4$s,%5$s,2,%6$s,%7$s";


    public static SMSClient getInstance(){

        if(instance == null){
            synchronized (SMSClient.class){
                if(instance == null){
                    instance = new SMSClient(DelphinusApplication.getContext());
                }

            }
        }

        return instance;
    }

    public SMSClient(Context context){
        smsNumber = context.getResources().getString(R.string.emergencySMSNumber);
        hmacKey = context.getResources().getString(R.string.hmacKey);
    }

    private void sendSms(String phoneNo, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        // With null intents, no sent or delivery callbacks are received.
        smsManager.sendTextMessage(phoneNo, null, message, null, null);
    }

    public void sendOutOfTripEmergencySMS(String deviceName, String lat, String lng){
        sendSms(smsNumber, createSMS(emergencySMSMessageTemplate, "2", deviceName, lat, lng));
    }

    public void sendOutOfTripAssistanceSMS(String deviceName, String lat, String lng){
        sendSms(smsNumber, createSMS(assistanceSMSMessageTemplate, "2", deviceName, lat, lng));
    }

    public void sendPingEmergencySMS(String deviceName, String lat, String lng){
        sendSms(smsNumber, createSMS(emergencySMSMessageTemplate, "1", deviceName, lat, lng));
    }

    public void sendPingAssistanceSMS(String deviceName, String lat, String lng){
        sendSms(smsNumber, createSMS(assistanceSMSMessageTemplate, "1", deviceName, lat, lng));
    }

    private String createSMS(String template, String distressEventType, String deviceName, String lat, String lng){

        final Date date = new Date();
        // Whole seconds since the epoch, so 1234567 ms becomes 1234; the same value goes into both
        // the digest and the message field.
        final long eventTime = date.getTime() / 1000;

        return String.format(template, SMS_FORMAT_VERSION, createHmac(CHANNEL_NAME, deviceName, eventTime, hmacKey),
                distressEventType, deviceName, eventTime, lat, lng);
    }

    public static String createHmac(String channel, String device, long eventTime, String key){
        return createHmac(channel, device, String.valueOf(eventTime), key);
    }

    public static String createHmac(String channel, String device, String eventTime, String key){

        // Parts are joined with no separators, and the key comes last; the long overload uses
        // String.valueOf so both overloads hash the same text.
        final String input = channel + device + eventTime + key;

        final byte[] hmacBytes = input.getBytes(Charset.forName("UTF-8"));

        // SHA3-224 yields 28 bytes, which Base64 without padding writes as 38 characters; trim
        // strips the line break the encoder appends when no-wrap is not requested.
        final SHA3Digest sha3Digest = new SHA3Digest(224);

        byte[] result = new byte[sha3Digest.getDigestSize()];
        sha3Digest.update(hmacBytes, 0, hmacBytes.length);
        sha3Digest.doFinal(result, 0);

        return Base64.encodeToString(result, 1).trim();
    }
}
