/*
 * Checks that the C2D_MESSAGE permission named by the app's generated Manifest class is declared
 * by the app's own package.
 */
package in.locomotion.games.tarneeb;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PermissionInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void c2dMessageNamesThePermissionTheAppDeclares() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An undeclared permission makes this call throw, which fails the test.
        PermissionInfo info = context.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals("in.locomotion.games.tarneeb", info.packageName);
        assertEquals("in.locomotion.games.tarneeb", context.getPackageName());
    }
}
