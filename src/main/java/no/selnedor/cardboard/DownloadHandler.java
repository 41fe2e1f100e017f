package no.selnedor.cardboard;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloadHandler extends DownloaderService {
    // You must use the public key belonging to your publisher account
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    // You should also modify this salt
    public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    /**
     * The library schedules its retry alarms against the class named here, so renaming
     * AlarmHandler must keep this in step.
     */
    @Override
    public String getAlarmReceiverClassName() {
        return AlarmHandler.class.getName();
    }
}
