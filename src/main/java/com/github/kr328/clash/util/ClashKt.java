/*
 * Starts or stops the proxy service from app code. Starting first checks account flags in the
 * service store, then copies the saved account token into that store. It then starts either
 * TunService or ClashService as a foreground service, based on the UI store's VPN setting.
 * Stopping sends a stop broadcast to the app itself instead of calling a service directly.
 */
package com.github.kr328.clash.util;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.github.kr328.clash.common.compat.ServicesKt;
import com.github.kr328.clash.common.constants.Intents;
import com.github.kr328.clash.common.util.ComponentsKt;
import com.github.kr328.clash.design.store.UiStore;
import com.github.kr328.clash.service.ClashService;
import com.github.kr328.clash.service.TunService;
import com.github.kr328.clash.service.store.ServiceStore;
import com.github.kr328.clash.service.util.BroadcastKt;

import kotlin.jvm.JvmClassMappingKt;

public abstract class ClashKt {
    /**
     * A non-null result is the VPN permission prompt, which the caller must launch before nothing
     * starts; null means the service was started or was skipped.
     */
    public static final Intent startClashService(Context context) {
        ServiceStore store = new ServiceStore(context);
        boolean revoked = store.getAyiAccountRevoked();
        // A revoked account or a pending sync returns null without starting anything, so the
        // caller cannot tell a skip from a start.
        if (revoked) return null;
        boolean pending = store.getAyiSyncPending();
        if (pending) return null;
        // Copy the stored account token into the service store, empty when none is saved
        String legacyToken = context.getSharedPreferences("ayi_ai_account", 0).getString("token", "");
        store.setAyiAccountToken(legacyToken != null ? legacyToken : "");

        boolean enableVpn = new UiStore(context).getEnableVpn();
        if (enableVpn) {
            Intent intent = VpnService.prepare(context);

            // VpnService.prepare returns null only once VPN permission is already granted;
            // otherwise no service is started here.
            if (intent != null)
                return intent;

            ServicesKt.startForegroundServiceCompat(
                    context,
                    ComponentsKt.getIntent(JvmClassMappingKt.getKotlinClass(TunService.class))
            );
        } else {
            ServicesKt.startForegroundServiceCompat(
                    context,
                    ComponentsKt.getIntent(JvmClassMappingKt.getKotlinClass(ClashService.class))
            );
        }

        return null;
    }

    public static final void stopClashService(Context context) {
        BroadcastKt.sendBroadcastSelf(context, new Intent(Intents.ACTION_CLASH_REQUEST_STOP));
    }
}
