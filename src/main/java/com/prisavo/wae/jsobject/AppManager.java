/*
 * Exposes the apps that have launcher entries to scripts as XML, plus a per-package install check.
 * init creates an icon cache folder under the app's cache directory. getInstalledApps queries
 * every activity that handles MAIN with the LAUNCHER category. It builds one AppInfo per activity,
 * with package, label, version and cached icon path, and serialises the list through
 * AppInfoXmlUtil.
 */
package com.prisavo.wae.jsobject;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.prisavo.market.utils.AppInfoXmlUtil;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.utils.Market.AppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AppManager extends WaeAbstractJsObject {
    /**
     * Stays empty until init runs; getIconPath builds its file names from it.
     */
    String  ico_cache_path="";
    @Override
    protected void init() {
        ico_cache_path=view.activity.getCacheDir().getAbsolutePath()+"/icons";
        File f= new File(ico_cache_path);
        if(!f.exists())
        {
            f.mkdirs();
        }
    }

    public String getInstalledApps()
    {
        ArrayList<AppInfo> apps=getInstalledAppsInner();
        return AppInfoXmlUtil.toXml(apps);
    }
    /**
     * Returns false for null or empty names and for packages the package manager doesn't know.
     * Apps without a launcher entry still count.
     */
    public boolean isInstalled(String pkgname)
    {
        boolean bInstalled = false;
        if ((pkgname == null) || (pkgname.length() == 0)) {
            return bInstalled;
        }
        try {
            if (view.activity.getPackageManager().getApplicationInfo(pkgname,0) != null) {
                bInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            bInstalled = false;
        }
        return bInstalled;
    }

    private ArrayList<AppInfo> getInstalledAppsInner() {
        ArrayList<AppInfo> apps=new ArrayList<AppInfo>();

        Intent mIntent = new Intent("android.intent.action.MAIN", null);
        mIntent.addCategory("android.intent.category.LAUNCHER");
        PackageManager pm = view.activity.getPackageManager();
        // One entry per launcher activity, so a package with two launcher activities appears
        // twice.
        List<ResolveInfo> mApps = pm.queryIntentActivities(mIntent, 0);
        for (ResolveInfo rInfo : mApps) {
            AppInfo app = new AppInfo();
            app.apk_name = rInfo.activityInfo.packageName;
            app.cnName = rInfo.activityInfo.loadLabel(pm).toString();
            // Ampersands are removed, so "Tom & Jerry" becomes "Tom  Jerry".
            app.cnName = app.cnName.replace("&","");

            try {
                PackageInfo pi = pm.getPackageInfo(app.apk_name, PackageManager.GET_ACTIVITIES);
                app.version = pi.versionName;
                app.ver_code = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            app.ico = getIconPath(app.apk_name, pm, rInfo);
            apps.add(app);
        }
        return apps;
    }

    /**
     * Returns the cached PNG for the package if present; otherwise it writes the icon as a PNG and
     * returns that path. It returns "" when the icon isn't a BitmapDrawable (the failed cast is
     * caught) or writing fails. The cache is keyed by package name alone, so a cached icon is
     * reused even after the app's icon changes.
     */
    private String getIconPath(String pkname,PackageManager pm,ResolveInfo rInfo)
    {
        File f= new File(ico_cache_path+"/"+pkname+".png");
        if(f.exists())
        {
            return f.getAbsolutePath();
        }
        Drawable ico=rInfo.loadIcon(pm);

        try{
            Bitmap bm=((BitmapDrawable)ico).getBitmap();
            if(bm!=null)
            {
                f.createNewFile();
                FileOutputStream out = new FileOutputStream(f);
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                return f.getAbsolutePath();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
}
