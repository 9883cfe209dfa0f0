/*
 * Checks which store provider kdCreateStore builds: the one named by the sub-package, or, with
 * none, one chosen from the package name, where a name ending in .samsung is refused with
 * KDNativeError 27.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class StoreTest extends StoreBase {
    @Test
    public void providerBySubPackage() throws Exception {
        assertTrue(open(".amzn").m_Provider instanceof com.g5e.amzn.KDStore);
        assertTrue(open(".onestore").m_Provider instanceof com.g5e.onestore.KDStore);
        // With no sub-package and the default test package name, the ClassNotFoundException comes
        // out unwrapped.
        assertThrows(ClassNotFoundException.class, () -> open(null));
    }

    @Test
    public void samsungBySuffixRefusedWith27WithoutGenuineGalaxyStore() {
        usePackage("com.g5e.app.samsung");
        // Here the error comes wrapped in InvocationTargetException; its cause is compared through
        // KDNativeError's equals.
        assertEquals(new KDNativeError(27), assertThrows(InvocationTargetException.class, () -> open(null)).getCause());
        PackageInfo galaxy = new PackageInfo();
        galaxy.packageName = "com.sec.android.app.samsungapps";
        galaxy.versionCode = 422005000;
        galaxy.signatures = new Signature[] {new Signature("00")};
        shadowOf(activity.getPackageManager()).installPackage(galaxy);
        // An installed Galaxy Store package carrying a made-up signature is refused just the same.
        assertEquals(new KDNativeError(27), assertThrows(InvocationTargetException.class, () -> open(null)).getCause());
    }
}
