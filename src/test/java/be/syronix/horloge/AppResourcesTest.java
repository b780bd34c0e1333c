package be.syronix.horloge;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void appAndWallpaperResourcesUseTheIdsOfR() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        assertEquals("Horloge RFCL", app.getString(R.string.app_name));
        ApplicationInfo ai = pm.getApplicationInfo(app.getPackageName(), 0);
        assertEquals("Horloge RFCL", ai.loadLabel(pm).toString());
        assertEquals(R.mipmap.ic_launcher, ai.icon);
        assertEquals(R.drawable.banner, ai.banner);
        assertNotNull(app.getDrawable(R.mipmap.ic_launcher));
        assertNotNull(app.getDrawable(R.drawable.banner));

        ResolveInfo ri = pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0);
        assertEquals(ClockWallpaperService.class.getName(), ri.serviceInfo.name);
        assertEquals(R.xml.wallpaper, ri.serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));
        WallpaperInfo info = new WallpaperInfo(app, ri);
        assertEquals(SetupActivity.class.getName(), info.getSettingsActivity());
        assertEquals(app.getString(R.string.description), info.loadDescription(pm).toString());
    }
}
