package fm.synq.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SynqHandlerTest {

  @Test
  public void callWithoutKeyIsRefusedBeforeNetwork() {
    SynqHandler handler = new SynqHandler(null, RuntimeEnvironment.getApplication());
    try {
      handler.create(new SynqResponse());
      fail("no SynqException");
    } catch (SynqException e) {
      assertEquals("No API Key Provided", e.getMessage());
    }
  }
}
