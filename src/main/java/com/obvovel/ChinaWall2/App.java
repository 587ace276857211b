/*
 * Decodes a fixed Base64 message when the application starts and shows it as two long toasts in a
 * row.
 */
package com.obvovel.ChinaWall2;

import android.app.Application;
import android.widget.Toast;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // The bytes are turned into a String with the platform default charset.
        byte[] data = android.util.Base64.decode("5pu05aSa57K+5b2p5ri45oiP6K+36K6/6ZeuIHd3dy5rdWt1cGFvLmNvbQ==".getBytes(),
                android.util.Base64.DEFAULT);
        String str = new String(data);
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();

    }

}
