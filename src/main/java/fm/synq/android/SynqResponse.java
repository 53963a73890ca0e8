package fm.synq.android;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Handler for a Synq API response. Override any if you care what the corresponding status is.
 * Will be executed in response to the status of whatever API request you initiated.
 */
public class SynqResponse {

  /**
   * Override onSuccess(JsonObject) to receive successful API response via JSON Object.
   *
   * @param jsonResponse  a JsonObject representing the response.
   */
  public void onSuccess(JsonObject jsonResponse) {
    // The default only logs, so an unhandled success is dropped. jsonResponse is null after a
    // completed upload.
    Log.w("RESPONSE_HANDLER", "onSuccess(JsonObject) was not overriden, but callback was received:  " + jsonResponse);
  }

  /**
   * Override onSuccess(JsonArray) to receive successful API response via JSON Array.
   *
   * @param jsonArray a JsonArray representing the response.
   */
  public void onSuccess(JsonArray jsonArray) {
    // Search results come here, not to the JsonObject overload.
    Log.w("RESPONSE_HANDLER", "onSuccess(JsonArray) was not overriden, but callback was received:  " + jsonArray);
  }

  /**
   * Override onFailure(Exception e) to handle failure, via provided exception object.
   *
   * @param e The exception object containing additional information on the failure.
   */
  public void onFailure(Exception e) {
    // An unhandled failure is only logged with its stack trace and is never rethrown.
    Log.w("RESPONSE_HANDLER", "onFailure(Exception e) was not overriden, but callback was received", e);
  }

  /**
   * Override onProgress(long, long) to be notified when the file is being uploaded.
   *
   * @param n the number of bytes transferred thus far
   * @param total the total number of bytes to be transferred
   */
  public void onProgress(long n, long total) {
    // Called repeatedly during upload, so the default logs once per step.
    Log.w("RESPONSE_HANDLER", "onProgress(..) was not overriden, but callback was received:  " + n + "/" + total + " bytes");
  }
}
