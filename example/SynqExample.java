package fm.synq.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fm.synq.android.SynqException;
import fm.synq.android.SynqHandler;
import fm.synq.android.SynqResponse;
import fm.synq.android.SynqVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example of an app's use of the library: uploads the video file given as synq.video with
 * synq.userdata, then lists every video. Robolectric hosts it and gives the app's Context; the
 * API is what base_endpoint names (the stand-in, started as the README says). It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SynqExample {

  boolean done = false;

  @Test
  public void run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    final SynqHandler synq = new SynqHandler(System.getProperty("synq.key"), context);
    SynqVideo video = new SynqVideo(1, System.getProperty("synq.video"));
    synq.uploadFile(video, System.getProperty("synq.userdata"), new SynqResponse() {
      public void onProgress(long n, long total) { System.out.println("Uploading: " + n + "/" + total + " bytes"); }
      public void onSuccess(JsonObject nothing) { System.out.println("Upload complete"); listAll(synq); }
      public void onFailure(Exception e) { System.out.println("Upload failed: " + e.getMessage()); listAll(synq); }
    });

    // An app's main looper runs by itself; here the example runs it until the list came.
    long end = System.currentTimeMillis() + 60000;
    while (!done && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  void listAll(SynqHandler synq) {
    try {
      synq.all(new SynqResponse() {
        public void onSuccess(JsonArray videos) {
          for (JsonElement v : videos) { System.out.println("Video: " + v); }
          done = true;
        }
        public void onFailure(Exception e) { System.out.println("Listing failed: " + e.getMessage()); done = true; }
      });
    } catch (SynqException e) {
      System.out.println("Listing failed: " + e.getMessage());
      done = true;
    }
  }
}
