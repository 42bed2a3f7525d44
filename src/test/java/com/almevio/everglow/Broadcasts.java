package com.almevio.everglow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the app's local broadcasts of the given actions, and waits for them. */
class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new CopyOnWriteArrayList<>();
    private final AppHost host;

    Broadcasts(AppHost host, String... actions) {
        this.host = host;
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The last broadcast of the action, or null. */
    Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** Lets the app run until the action comes. */
    Intent await(String action) {
        host.until(() -> last(action) != null);
        return last(action);
    }
}
