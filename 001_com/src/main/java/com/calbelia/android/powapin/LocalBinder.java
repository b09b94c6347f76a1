/*
 * Binder that hands a bound client the PowaPinService given at construction; its constructor is
 * package-private, so only this package can create one.
 */
package com.calbelia.android.powapin;

import android.os.Binder;

public final class LocalBinder extends Binder {
    private final PowaPinService powaPinService;

    LocalBinder(PowaPinService powaPinService) {
        this.powaPinService = powaPinService;
    }

    public PowaPinService getPowaPinService() {
        return powaPinService;
    }
}
