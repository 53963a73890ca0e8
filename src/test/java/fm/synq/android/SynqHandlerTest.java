/*
 * Each test starts a fresh SynqStub on a port the system picks and points the handler at it, so no
 * test sees another's videos or files. SynqHandler answers through callbacks posted to the main
 * looper, and Result.await idles Robolectric's main looper until one of them has come. After a
 * callback, tests look straight into the stub's maps (videos, files) to check what reached the API
 * and storage. The @After step stops the server so its port and threads are freed.
 */
package fm.synq.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fm.synq.stub.SynqStub;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job runs through SynqHandler against the in-process stand-in of the API and its storage.
 */
@RunWith(RobolectricTestRunner.class)
public class SynqHandlerTest {

  /**
   * Must equal the key given to the stub, whose api call refuses any other key with "Invalid API
   * key".
   */
  static final String KEY = "test-key";
  /**
   * Compared byte for byte after the round trip through multipart storage and the stream URL.
   */
  static final byte[] CLIP = "not really a video, but bytes all the same".getBytes();

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  SynqStub stub;
  SynqHandler handler;

  /** Records the callbacks of one call; await() runs the main looper until one of them came. */
  static class Result extends SynqResponse {
    /**
     * Set by either success or by failure, never by onProgress, so progress reports alone do not
     * end await.
     */
    boolean done;
    JsonObject object;
    JsonArray array;
    Exception error;
    long sent, total;

    public void onSuccess(JsonObject o) { object = o; done = true; }
    public void onSuccess(JsonArray a) { array = a; done = true; }
    public void onFailure(Exception e) { error = e; done = true; }
    /**
     * Keeps only the latest report, so after an upload sent equal to total shows that the last
     * report covered every byte.
     */
    public void onProgress(long n, long t) { sent = n; total = t; }

    Result await() throws InterruptedException {
      long end = System.currentTimeMillis() + 10000;
      while (!done && System.currentTimeMillis() < end) {
        // Runs the tasks posted to the main looper; the sleep gives the handler's background work
        // and the stub's threads time to answer.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
      }
      // If 10 s pass with no callback the test fails here, not later with null fields.
      assertTrue("no callback came", done);
      return this;
    }
  }

  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port; base() reads the port that was actually bound.
    stub = new SynqStub(0, KEY);
    handler = handler(new SynqHandler(KEY, RuntimeEnvironment.getApplication()));
  }

  @After
  public void stop() {
    stub.server.stop(0);
  }

  SynqHandler handler(SynqHandler h) {
    // Sends every call of h to the stub, which picks the call by the last segment of the request
    // path.
    h.baseUrl = stub.base() + "/v1/";
    return h;
  }

  JsonObject create(String data) throws Exception {
    Result r = new Result();
    handler.create(data, r);
    return r.await().object;
  }

  JsonObject get(String id) throws Exception {
    Result r = new Result();
    handler.get(id, r);
    return r.await().object;
  }

  Result uploadFile(SynqHandler h, String data) throws Exception {
    // A new file under the rule's folder for each upload, removed after the test.
    File f = folder.newFile();
    Files.write(f.toPath(), CLIP);
    Result r = new Result();
    h.uploadFile(new SynqVideo(1, f.getPath()), data, r);
    return r.await();
  }

  String onlyId() {
    // Assumes the stub holds exactly one video; with none, next() throws NoSuchElementException.
    return stub.videos.keySet().iterator().next();
  }

  @Test
  public void callWithoutKeyIsRefusedBeforeNetwork() {
    SynqHandler noKey = new SynqHandler(null, RuntimeEnvironment.getApplication());
    try {
      // A null key is refused at once by a thrown SynqException, so no callback comes and nothing
      // has to be awaited.
      noKey.create(new SynqResponse());
      fail("no SynqException");
    } catch (SynqException e) {
      assertEquals("No API Key Provided", e.getMessage());
    }
  }

  @Test
  public void uploadFileStoresTheFileWithUserdata() throws Exception {
    Result r = uploadFile(handler, "{\"title\":\"First\"}");
    assertNull(r.error);
    // The upload finishes without a JSON object; the stub's storage answers 204 with an empty
    // body.
    assertNull(r.object);
    assertTrue(r.total > 0);
    assertEquals(r.total, r.sent);
    String id = onlyId();
    // The stub stores the file under "videos/" plus the video id, the key it named in the upload
    // policy.
    assertArrayEquals(CLIP, stub.files.get("videos/" + id));
    JsonObject video = get(id);
    // The stub switches the state to uploaded only after it has accepted the file.
    assertEquals("uploaded", video.get("state").getAsString());
    assertEquals("First", video.getAsJsonObject("userdata").get("title").getAsString());
  }

  @Test
  public void createThenGetGivesTheNewVideo() throws Exception {
    String id = create("{\"title\":\"New\"}").get("video_id").getAsString();
    JsonObject video = get(id);
    assertEquals(id, video.get("video_id").getAsString());
    assertEquals("New", video.getAsJsonObject("userdata").get("title").getAsString());
  }

  @Test
  public void allGivesEveryVideoAndSearchFilters() throws Exception {
    create("{\"title\":\"A\"}");
    create("{\"title\":\"B\"}");
    Result all = new Result();
    handler.all(all);
    assertEquals(2, all.await().array.size());
    Result some = new Result();
    // The filter is the body of a JavaScript function given the video; returning the video keeps
    // it and null drops it, so only B of the two matches.
    handler.search("return video.userdata.title == 'B' ? video : null", some);
    JsonArray found = some.await().array;
    assertEquals(1, found.size());
    assertEquals("B", found.get(0).getAsJsonObject().getAsJsonObject("userdata").get("title").getAsString());
  }

  @Test
  public void updateChangesWhatGetReturns() throws Exception {
    // Created without userdata, so the title can only come from the update script, which the stub
    // runs before storing the changed video.
    String id = create(null).get("video_id").getAsString();
    Result r = new Result();
    handler.update(id, "video.userdata = {title: 'Changed'}", r);
    assertNull(r.await().error);
    assertEquals("Changed", get(id).getAsJsonObject("userdata").get("title").getAsString());
  }

  @Test
  public void streamServesTheUploadedFile() throws Exception {
    uploadFile(handler, null);
    Result r = new Result();
    handler.getStreams(onlyId(), r);
    URL url = new URL(r.await().object.get("url").getAsString());
    // The URL points at the stub's /files/ path, which returns exactly the stored bytes.
    assertArrayEquals(CLIP, url.openStream().readAllBytes());
  }

  @Test
  public void unknownVideoReachesOnFailureWithTheApiMessage() throws Exception {
    Result r = new Result();
    handler.get("nope", r);
    // The stub answers 400 with {"message": ...}, and only that message text reaches onFailure.
    assertEquals("Unknown video_id nope", r.await().error.getMessage());
  }

  @Test
  public void refusedKeyReachesOnFailureWithTheApiMessage() throws Exception {
    Result r = new Result();
    handler(new SynqHandler("wrong-key", RuntimeEnvironment.getApplication())).all(r);
    assertEquals("Invalid API key", r.await().error.getMessage());
    // An upload first asks the API for the storage config, so a wrong key is already refused
    // there.
    Result upload = uploadFile(handler(new SynqHandler("wrong-key", RuntimeEnvironment.getApplication())), null);
    assertEquals("Invalid API key", upload.error.getMessage());
  }

  /** A handler whose storage config has field set to value, or lacks it when value is null. */
  SynqHandler tampered(final String field, final String value) {
    return handler(new SynqHandler(KEY, RuntimeEnvironment.getApplication()) {
      protected void putInStorage(JsonObject cfg, File f, SynqResponse h) throws SynqException {
        // Removing first makes value replace the field and leaves it absent when value is null.
        cfg.remove(field);
        if (value != null) { cfg.addProperty(field, value); }
        super.putInStorage(cfg, f, h);
      }
    });
  }

  @Test
  public void storageErrorsReachOnFailure() throws Exception {
    Result missing = uploadFile(tampered("acl", null), null);
    // The stub never sends this text, so the handler itself rejects the config; sent still 0 and
    // the stub's empty files show nothing was posted.
    assertEquals("Invalid AWS Configuration provided", missing.error.getMessage());
    assertEquals(0, missing.sent);
    assertTrue(stub.files.isEmpty());
    Result forged = uploadFile(tampered("Signature", "forged"), null);
    // This config does reach the stub, which recomputes the HMAC of Policy, rejects the mismatch,
    // and sends its message as plain text.
    assertEquals("Signature does not match the policy", forged.error.getMessage());
  }
}
