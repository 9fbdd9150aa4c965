/*
 * Keeps the context and handler given to init(), so install() may be called from the download
 * thread and still start the installer on the handler's thread; init() must run before install().
 */
package com.wiyun.offer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Hands a downloaded package to the system's package installer.
 */
class Installer {
    private static Context context;
    private static Handler handler;

    /**
     * @param h the handler that starts the installer, null for the main looper's
     */
    static void init(Context ctx, Handler h) {
        context = ctx;
        handler = h == null ? new Handler(Looper.getMainLooper()) : h;
    }

    static void release() {
        context = null;
        handler = null;
    }

    static void install(final File file) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                // Starting an activity from a context that is not an activity requires this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }
}
