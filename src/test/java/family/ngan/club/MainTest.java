package family.ngan.club;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  @Test
  public void startsWithTwoTabsOnTheSite() {
    Main main = Robolectric.buildActivity(Main.class).setup().get();
    assertEquals("☀  Good Day Club", main.club.getText().toString());
    assertEquals("↓  On this tablet", main.saved.getText().toString());
    assertEquals(View.VISIBLE, main.online.getVisibility());
    assertEquals("https://club.example/", shadowOf(main.online).getLastLoadedUrl());
  }
}
