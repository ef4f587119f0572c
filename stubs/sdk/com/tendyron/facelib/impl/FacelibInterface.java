// Stand-in for the Tendyron face SDK's com.tendyron.facelib.impl.FacelibInterface (liveness check
// driving the front camera). Only the result types the app uses: the callback that receives the
// outcome and faceInfo, which carries the captured face as an encoded (JPEG) image.
package com.tendyron.facelib.impl;

public class FacelibInterface {

    /** errCode 0 = a face was captured; any other value = the check failed or was cancelled. */
    public interface FaceCallback<T> {
        void onResult(int errCode, T result);
    }

    /** One captured face: img holds the encoded picture. */
    public static class faceInfo {
        public byte[] img;
    }
}
