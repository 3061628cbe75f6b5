package com.google.android.gms.maps;

public final class R {

    private R() {
    }

    public static final class attr {

        private attr() {
        }

        public static final int ambientEnabled = 0x7f04002d;
        public static final int backgroundColor = 0x7f04003e;
        public static final int cameraBearing = 0x7f04007e;
        public static final int cameraMaxZoomPreference = 0x7f04007f;
        public static final int cameraMinZoomPreference = 0x7f040080;
        public static final int cameraTargetLat = 0x7f040081;
        public static final int cameraTargetLng = 0x7f040082;
        public static final int cameraTilt = 0x7f040083;
        public static final int cameraZoom = 0x7f040084;
        public static final int latLngBoundsNorthEastLatitude = 0x7f04021d;
        public static final int latLngBoundsNorthEastLongitude = 0x7f04021e;
        public static final int latLngBoundsSouthWestLatitude = 0x7f04021f;
        public static final int latLngBoundsSouthWestLongitude = 0x7f040220;
        public static final int liteMode = 0x7f040278;
        public static final int mapId = 0x7f04027d;
        public static final int mapType = 0x7f04027e;
        public static final int uiCompass = 0x7f040402;
        public static final int uiMapToolbar = 0x7f040403;
        public static final int uiRotateGestures = 0x7f040404;
        public static final int uiScrollGestures = 0x7f040405;
        public static final int uiScrollGesturesDuringRotateOrZoom = 0x7f040406;
        public static final int uiTiltGestures = 0x7f040407;
        public static final int uiZoomControls = 0x7f040408;
        public static final int uiZoomGestures = 0x7f040409;
        public static final int useViewLifecycle = 0x7f04040c;
        public static final int zOrderOnTop = 0x7f040426;
    }

    public static final class id {

        private id() {
        }

        public static final int hybrid = 0x7f0901d7;
        public static final int none = 0x7f0902b2;
        public static final int normal = 0x7f0902b3;
        public static final int satellite = 0x7f09031a;
        public static final int terrain = 0x7f09038f;
    }

    public static final class styleable {

        private styleable() {
        }

        public static final int[] MapAttrs = {
                0x7f04002d, 0x7f04003e, 0x7f04007e, 0x7f04007f,
                0x7f040080, 0x7f040081, 0x7f040082, 0x7f040083,
                0x7f040084, 0x7f04021d, 0x7f04021e, 0x7f04021f,
                0x7f040220, 0x7f040278, 0x7f04027d, 0x7f04027e,
                0x7f040402, 0x7f040403, 0x7f040404, 0x7f040405,
                0x7f040406, 0x7f040407, 0x7f040408, 0x7f040409,
                0x7f04040c, 0x7f040426
        };

        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_backgroundColor = 1;
        public static final int MapAttrs_cameraBearing = 2;
        public static final int MapAttrs_cameraMaxZoomPreference = 3;
        public static final int MapAttrs_cameraMinZoomPreference = 4;
        public static final int MapAttrs_cameraTargetLat = 5;
        public static final int MapAttrs_cameraTargetLng = 6;
        public static final int MapAttrs_cameraTilt = 7;
        public static final int MapAttrs_cameraZoom = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 9;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 11;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 12;
        public static final int MapAttrs_liteMode = 13;
        public static final int MapAttrs_mapId = 14;
        public static final int MapAttrs_mapType = 15;
        public static final int MapAttrs_uiCompass = 16;
        public static final int MapAttrs_uiMapToolbar = 17;
        public static final int MapAttrs_uiRotateGestures = 18;
        public static final int MapAttrs_uiScrollGestures = 19;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 20;
        public static final int MapAttrs_uiTiltGestures = 21;
        public static final int MapAttrs_uiZoomControls = 22;
        public static final int MapAttrs_uiZoomGestures = 23;
        public static final int MapAttrs_useViewLifecycle = 24;
        public static final int MapAttrs_zOrderOnTop = 25;
    }
}
