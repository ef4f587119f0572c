// Stand-in for Baidu's map SDK com.baidu.mapapi.map.MyLocationData: the device position for the
// map's my-location layer (not drawn by the stand-in map).
package com.baidu.mapapi.map;

public class MyLocationData {

    public static class Builder {
        /**
         * Each value handed to this Builder is dropped, unlike the real Builder, which keeps it in
         * the built MyLocationData.
         */
        public Builder latitude(double latitude) {
            return this;
        }

        public Builder longitude(double longitude) {
            return this;
        }

        public Builder accuracy(float accuracy) {
            return this;
        }

        public Builder direction(float direction) {
            return this;
        }

        public MyLocationData build() {
            return new MyLocationData();
        }
    }
}
