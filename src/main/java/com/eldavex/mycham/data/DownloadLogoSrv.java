package com.eldavex.mycham.data;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.eldavex.mycham.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Downloads the channel logos named in the "ICONS" extra, each from the "url" extra + its name,
 * into the app's own files. A name that is empty, repeated or already downloaded is skipped.
 */
public class DownloadLogoSrv extends IntentService {

    /**
     * IntentService needs a no-argument constructor; the name labels its worker thread.
     */
    public DownloadLogoSrv() {
        super("DownloadLogoSrv");
    }

    /**
     * Where the logo with this name is kept.
     */
    public static File logoFile(Context context, String name) {
        return new File(new File(context.getFilesDir(), "logos"), name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        @SuppressWarnings("unchecked")
        ArrayList<String> icons = (ArrayList<String>) intent.getSerializableExtra("ICONS");
        String url = intent.getStringExtra("url");
        // The LinkedHashSet drops repeated names and keeps their order, so each logo is fetched
        // once per intent.
        for (String name : new LinkedHashSet<>(icons)) {
            File file = logoFile(this, name);
            // A logo already on disk is never fetched again, even if the server's copy changes.
            if (Util.emptyStr(name) || file.exists()) continue;
            // Bytes go to a ".part" file and are renamed only after the last write.
            File part = new File(file.getPath() + ".part");
            try {
                file.getParentFile().mkdirs();
                // The address is url + name joined as they are, e.g. ".../logos/" + "one.png".
                InputStream in = new URL(url + name).openStream();
                OutputStream out = new FileOutputStream(part);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
                part.renameTo(file);
                Lg.ifr("Logo downloaded [%s]", name);
            } catch (Exception e) {
                // A failed logo leaves no file behind, so the next intent naming it tries again.
                part.delete();
                Lg.i("Logo " + name, e);
            }
        }
    }
}
