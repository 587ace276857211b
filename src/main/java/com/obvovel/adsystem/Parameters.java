package com.obvovel.adsystem;

import android.support.annotation.Keep;

/**
 * Keys of the parameter map handed to the AdSystem, its providers and modules.
 */
@Keep
public class Parameters {

    @Keep
    public static class EKey {
        public static final int SERVER_URL = 0x10000;
        public static final int LOG_LEVEL = 0x10001;
        public static final int ADCOLONY_APP_ID = 0x10100;
        public static final int ADCOLONY_VIDEO_ZONE_ID = 0x10101;
        /** The oldest version code whose cached DLC list is still used. */
        public static final int DLC_MIN_VERSION_CODE = 66304;
        /** The version code sent with the DLC request. */
        public static final int VERSION_CODE = 66305;
    }

    @Keep
    public enum ELogLevels {
        NONE,
        ERRORS,
        DETAILED,
        ALL
    }
}
