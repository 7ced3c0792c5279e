// Stand-in for the AppMetrica push SDK, which can't be had here: init only logs.
package com.yandex.metrica.push;

import android.content.Context;
import android.util.Log;

public final class YandexMetricaPush {
    private YandexMetricaPush() {
    }

    public static void init(Context context) {
        Log.i("YandexMetricaPush", "init for " + context.getPackageName());
    }
}
