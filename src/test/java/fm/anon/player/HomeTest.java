/*
 * Builds the Home activity through its full Robolectric lifecycle and checks that each listed
 * control exists and that the mounts spinner holds 34 entries with "radio" selected.
 */
package fm.anon.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void opensWithControlsAndMountList() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Each id is looked up after setup, so a view missing from the inflated layout fails the
        // assertion.
        for (int id : new int[] {R.id.btnPlay, R.id.btnStop, R.id.btnExit, R.id.tags, R.id.seekVolume, R.id.recordStart, R.id.splash})
            assertNotNull(home.findViewById(id));
        Spinner mounts = (Spinner) home.findViewById(R.id.mounts_list);
        assertEquals(34, mounts.getCount());
        assertEquals("radio", mounts.getSelectedItem().toString());
    }
}
