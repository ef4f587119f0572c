/*
 * Encrypts a value sent from the web page. It reads the plainText field, builds an eSafeLib from
 * the activity and the same kind of fixed parameter string the other eSafe commands use, and runs
 * jumpEncrypt on the field. The bridge then returns the resulting string as a successful reply.
 * Any Throwable along the way is turned into a failed reply with an encryption-error message.
 */
package com.symetor.ecpmobilebase.bridge;

import android.app.Activity;
import android.webkit.WebView;

import com.symetor.crypto.tp.tool.eSafeLib;
import com.symetor.ecpmobilecore.json.JSONObject;

public class CMDESafe_jumpEncrypt extends BaseCMD {
    public CMDESafe_jumpEncrypt(Activity context, WebView webView, WebBridge bridge) {
        super(context, webView, bridge);
    }

    @Override
    public String doWork(JSONObject objRecev) {
        // This field is read outside the try block, so an exception raised here is not converted
        // into a bridge reply.
        String plainText = objRecev.optString("plainText");
        String result = null;

        try {
            String paramJson = "PpX2T+Zu+gXf7h09yUmoXsAbqQdszjCy6cKv8RdB5JuheVaN+VR/ZLTzpMYI33ZH9pz2ez7sakzeYuqWh1CZiO9+VCvkp3r7vMW1LOIuHkw7GAawK6bvJUPM8nQw8a6q5kshgSdfen8/DqYTUN7dVZhawD9U3ErNRRItju0bRt9Rd7qTCWWdpeWS5jittbzE7juRDjb8dd7KHzOCLsuOwNW2wMqkkUK+RgjIIyQ9rKqctfRSqbJlph9cjIHzG1ihVsXwTS9D8M2zk9WCXirbGkBRcg4F4F0PgYczjx1eRBR6YZ1kLGBCx5xxgWnViOtoCBdfFF6S5CJlymFKR8G19a/KtPJrbOjOBj3C7msTMH496d216XBJ4oIh7ksCl7LmJWBwA2XkvTGhUBmgKmcMlSoSWyXfTVVdK2/9nohBdvBYo+LocI+wWQKgxGlzqVHhI0cVssAYA7aZ/KPhil4XkeP8F+bwJ8hDVc9I577v3sPbpiw/aHqa+xHXLhXv1eXYSEfcuz9JVBEvwA71PbBjpzmQKLjNPV7vNKA5P0AyGh4nT/yIlS40P3i1n8Ew9aVOGBIAu2v1H4OpUYT0aS/Ej9UsOy9JGY/kFEKVYfN6M+KoQvN56+8iDcMxCLkhe0Brx68hg4hWwzYjc2GQjL7W1CTldazqiextB1rFJqzo7vG4WKI0xkbQ3uztRlswoJPEIn9f6M+qyTieQf5bQlIljJ/0Ws5O4YNl3BVmff29kA1lO4WSoN416CJ6B1+E3vlI2XeU0FBkvvh32GLK6wa3fQ7GNJIctsRUj/jCcMqJkbrirhp4JR5SZcQNauoQDE3dU5BYRH5yOGq0kd9EruHH6Vgps9ClDIZEDSZfRRvJgus1paeunXbbTGLVkJ7JuzdE5B/6Y9ib7lej/ckYxNJ5bUFtcen4aBMjV99afjrdFyadCeD6RPxgdh2Pi6zpbmwU/cOpUseOxdLp6dZMGJpSdgGwj0HV+QYAylwKygqkNw5hsQODI0BrC6fAOMHLlYZusvZEVnu4sD46iYzatC6PY6222OhmCcW/ihJ0QyxfILxlp/IQrlIkteFIjyk+1cH4DoP8dDkwe+UFcoVH2tsSsEOpIBC89p5EPJAl4jkapC0ADIVcygZEMkLAtoK++ep0bAiv7yyeU6K9fbhOUQ2Rvu1J/lEXrL3vqwI9LBNrDDYcw74btL+u4hx+87ZWn08B6fq6hk3dTiB268qs9PNlaKDqFxRTQcMDVlHxL2SycME7Wq0e0GHgqyW3s/7CQ4qfzJLt19kkujP/gG+HSZzG9ydGLk7YFZHMvwvN4dwNBuVoYP5cfU8lJ+pYNrONUfhWIpEiXzn3gn7iGkS3FzR5z7KQgkr4uRhoTH8uU6veJo0zSIgtx4NsupLkiT6u5lO3xw6yFQlOzjo5oRBedUxF5yEr9AoXJuFqjyP5M8jui03RoJ1voAshWAFsCiGQs2PBzkXiUBUDJXZcPcd2NRJH4cID+hf4/wluIr+wW5R9DnjTpOnfWotAU1LNxJxHL/9lckvRqw4yJfDewXwDPqY0PsTXBnvBP+glHkyDbM2uMA4Oe1V4N9nQRP8VVgq7LH/nddVUdipn+PMvZagy9Y/2nJAEVJoypeWBO9JZm0WKP9LcjaXs5sXdmD38zChalgjWLVXLmkAerH5UEE1LuOXfu9gNL81hX3oJKKI6JaVNUeJgV+wxgkJW/0JgEYI0FrbRVbjblaiwSAACz8kDXoW40tnyEsoypdCyYB91HJk4Aa7v/QUVPw4D7iiPZ6zJNkkp3dIZIRDO+GDU/l9tFcNegw==";
            // Built per request from mContext and the literal above. No instance is shared across
            // calls.
            eSafeLib eSafeLib = new eSafeLib(mContext, paramJson);
            eSafeLib.jumpEncrypt(plainText);
            // The string returned by this call is what reaches the page, sent with a true flag.
            String s = eSafeLib.jumpEncrypt(plainText);
            result = mBridge.buildReturn(true, s);
        } catch (Throwable e) {
            // The prefix means "encryption error:". Because Throwable is caught, Errors from the
            // library also end up here instead of escaping doWork.
            result = mBridge.buildReturn(false, "加密错误:" + e.getMessage());
        }
        return result;
    }
}
