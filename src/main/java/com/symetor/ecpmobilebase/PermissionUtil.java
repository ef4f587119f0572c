/*
 * Checks Android runtime permissions and reports readiness by posting H_Permission_init_OK through
 * HandlerHelper, either at once or only when nothing is missing. When permissions are missing, the
 * two Activity checks hand the missing list to CommHelper.requestPermissions and post nothing
 * themselves. The static boolean helpers check permissions with no side effects.
 * checkResource2LoadFromAssets reads the first line of a version file in assets and on storage,
 * then relies on compareVersion to decide whether the bundled resources are newer.
 */
package com.symetor.ecpmobilebase;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.symetor.ecpmobilecore.HandlerHelper;
import com.symetor.ecpmobilecore.util.CommHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * 版本权限
 */
public class PermissionUtil {
    /**
     * Call Permission Code
     */
    public static final int CODE_CALL = 16;

    /**
     * Camera Permission Code
     */
    public static final int CODE_CAMERA = 17;

    /**
     * Location Permission Code
     */
    public static final int CODE_LOCATION = 18;

    /**
     * Camera Permission Code
     */
    public static final int CODE_CAMERA_PIC = 21;

    /**
     * Write Sd Permission Code
     */
    public static final int CODE_STORAGE = 22;

    /**
     * Phone Permission Code
     */
    public static final int CODE_PHONE = 23;

    /**
     * 检查 READ_PHONE_STATE & WRITE_EXTERNAL_STORAGE 权限
     *
     * @param context
     */
    public static void checkPermission(Activity context)
    {
        // Before API 23 there is no runtime permission request, so readiness is posted at once.
        if (Build.VERSION.SDK_INT < 23)
        {
            HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_Permission_init_OK);
            return;
        }
        String[] checkArr =
                {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE};

        // CommHelper.checkPermissions returns null when nothing is missing; any non-null list,
        // even an empty one, leads to a request.
        List<String> needCheckList = CommHelper.checkPermissions(context, checkArr);
        if (needCheckList != null)
        {
            // This branch posts no H_Permission_init_OK message.
            CommHelper.requestPermissions(context, needCheckList);

        } else
        {
            HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_Permission_init_OK);

        }
    }

    /**
     * Returns true only when, for every permission that maps to an app-op, the op is not ignored
     * and the permission is granted. An empty array returns true.
     */
    public static boolean hasPermission(Context context, String[] permissions) {
        // 指定权限是否可用
        for (String permission : permissions) {
            String op = AppOpsManagerCompat.permissionToOp(permission);
            // A permission with no app-op is skipped entirely, so its checkSelfPermission result
            // is never looked at either.
            if (TextUtils.isEmpty(op)) continue;
            int result = AppOpsManagerCompat.noteProxyOp(context, op, context.getPackageName());
            if (result == AppOpsManagerCompat.MODE_IGNORED) return false;
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Both CAMERA and WRITE_EXTERNAL_STORAGE must be granted; one missing gives false.
     */
    public static boolean hasCameraAndStorage(Context context) {
        int hasCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        int hasWriteExternalStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return hasCamera == PackageManager.PERMISSION_GRANTED
                && hasWriteExternalStorage == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        int hasWriteExternalStorage = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return hasWriteExternalStorage == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPhonePermission(Context context) {
        int hasReadPhoneState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        return hasReadPhoneState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查权限
     *
     * @param aty
     */
    public static void checkRWPermission(Activity aty)
    {
        if (Build.VERSION.SDK_INT < 23)
        {
            HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_Permission_init_OK);
            return;
        }
        String[] checkArr =
                {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};

         List<String> needCheckList = CommHelper.checkPermissions(aty, checkArr);

        if (needCheckList != null)
        {
            CommHelper.requestPermissions(aty, needCheckList);
        }
        else
        {
            HandlerHelper.getInstance().sendMessage(true, 0, IConfig.H_Permission_init_OK);
        }
    }

    /**
     * 检查多个权限
     *
     * @param aty
     * @param checkArr
     */
    public static void checkPermission(Activity aty, String[] checkArr)
    {
        // Unlike the other two checks, this one has no API-level guard and never posts readiness.
        // It only requests whatever is missing.
        List<String> needCheckList = CommHelper.checkPermissions(aty, checkArr);

        if (needCheckList != null)
        {
            CommHelper.requestPermissions(aty, needCheckList);
        }
    }


	/**
	 * 比较assets与SD卡中资源版本号，SD卡文件不存在或读取失败时返回true
	 */
	public static boolean checkResource2LoadFromAssets(Activity context,String SDCardResourcePath)
	{
		try
		{
			String assetversion;
			// A missing file on storage returns true before assets are opened.
			File askFileInfo = new File(SDCardResourcePath);
			if (!askFileInfo.exists())
			{
				return true;
			}
			
			AssetManager assetManager = context.getResources().getAssets();
			// Only the first line of each file is read as the version.
			InputStream assetInput = assetManager.open("common/resVersion.txt");
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(assetInput, "utf-8"));
			
			String line = reader.readLine();
			assetversion = line;
			reader.close();
			
			
			FileInputStream fileInput = new FileInputStream(askFileInfo);
			String cacheversion;
			reader = new BufferedReader(new InputStreamReader(fileInput, "utf-8"));
			line = reader.readLine();
			cacheversion = line;
			reader.close();
			
			// An empty or null version on either side counts as a reason to load from assets.
			if (CommHelper.checkNull(assetversion) || CommHelper.checkNull(cacheversion))
			{
				return true;
			}
			
			// Example: assets "1.3.0" against storage "1.2.9" gives true, so assets are used.
			// Equal versions give false.
			return compareVersion(assetversion, cacheversion);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Reached only after an exception, such as a missing asset file or a read error, so any
		// failure picks assets.
		return true;
	}

	/**
	 * version1 高于 version2 时返回true
	 * 
	 * @param version1
	 * @param version2
	 * @return
	 */
	public static boolean compareVersion(String version1, String version2)
	{
		try
		{
			// Parts are split on literal dots and parsed as ints. A non-numeric part, or a null
			// argument, throws, and that is caught below and returns false.
			String[] versionInfo1 = version1.split("\\.");
			String[] versionInfo2 = version2.split("\\.");

			// The two branches differ only in what happens when all shared parts are equal: the
			// longer version1 wins here, and loses or ties in the else branch.
			if (versionInfo1.length > versionInfo2.length)
			{
				for (int i = 0; i < versionInfo2.length; i++)
				{
					if (Integer.parseInt(versionInfo1[i]) < Integer.parseInt(versionInfo2[i]))
					{
						return false;
					}

					// When this check runs, version1's part is not smaller, so any difference
					// means it is greater.
					if (Integer.parseInt(versionInfo1[i]) != Integer.parseInt(versionInfo2[i]))
					{
						return true;
					}

				}

				// Example: "1.2.1" against "1.2" has equal shared parts, and the extra part makes
				// version1 higher, so the result is true.
				return versionInfo2.length > 0;
			}
			else
			{
				for (int i = 0; i < versionInfo1.length; i++)
				{
					if (Integer.parseInt(versionInfo1[i]) < Integer.parseInt(versionInfo2[i]))
					{
						return false;
					}

					if (Integer.parseInt(versionInfo1[i]) != Integer.parseInt(versionInfo2[i]))
					{
						return true;
					}
				}

				// Example: "1.2" against "1.2.5" or against "1.2" gives false, because a shorter
				// or equal-length matching version1 is not higher.
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
