/*
 * Wraps a remote video API over HTTP using Ion. create, upload, get, search, update and getStreams
 * each build a form map holding the API key under a resource-defined label plus call-specific
 * fields, then post it to baseUrl joined with an endpoint path from string resources. requestOne
 * and requestMany send that form asynchronously and parse the reply as a JSON object or array;
 * transport errors and HTTP statuses of 400 or more go to the caller's onFailure, and everything
 * else goes to onSuccess. uploadFile chains create, then upload, then putInStorage, and each step
 * starts in the previous step's success callback.
 */
package fm.synq.android;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import fm.synq.SynqAndroid.R;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SynqHandler {

  /**
   * Prefix on which every request URL is built by appending an endpoint path resource.
   */
  protected String baseUrl = null;
  protected String apiKey = null;
  protected Context myContext = null;
  /**
   * Form field name under which apiKey is sent; requestOne and requestMany refuse params that lack
   * it.
   */
  protected String apiLabel = null;

  /**
   * Reads the base URL and the key label from the context's resources, so context must be
   * non-null; it is also kept for Ion requests and later resource lookups.
   */
  public SynqHandler(String api, Context context) {
    apiKey = api;
    myContext = context;
    baseUrl = myContext.getResources().getString(R.string.base_endpoint);
    apiLabel = myContext.getResources().getString(R.string.key);
  }

  /**
   * Only a synchronous failure of create, such as a null key, is thrown; later failures reach
   * handler.onFailure, and a finished upload reaches handler.onSuccess with a null JsonObject.
   */
  public void uploadFile(final SynqVideo video, final SynqResponse handler) throws SynqException {
    this.create(new SynqResponse() {
      public void onSuccess(JsonObject video_data) {
        try {
          // Exceptions from upload are sent to onFailure because this callback runs after
          // uploadFile has returned, so nothing can propagate to its caller.
          upload(video_data.get("video_id").getAsString(), video, handler);
        } catch(SynqException e) {
          handler.onFailure(e);
        }
      }
      public void onFailure(Exception e) { handler.onFailure(e); }
    });
  }

  public void uploadFile(final SynqVideo video, String data, final SynqResponse handler) throws SynqException {
    // Same chain as the overload above, except that data is sent to create as the userdata field.
    this.create(data, new SynqResponse() {
      public void onSuccess(JsonObject video_data) {
        try {
          upload(video_data.get("video_id").getAsString(), video, handler);
        } catch(SynqException e) {
          handler.onFailure(e);
        }
      }
      public void onFailure(Exception e) { handler.onFailure(e); }
    });
  }

  public void create(final SynqResponse handler) throws SynqException {
    // A null data means no userdata field is sent.
    create(null, handler);
  }

  public void create(String data, final SynqResponse handler) throws SynqException {
    // Builds API call to the create endpoint.
    HashMap<String, String> params = new HashMap<String, String>();
    params.put(apiLabel, apiKey);
    if(data != null) { params.put("userdata", data); }
    requestOne("POST", baseUrl + myContext.getResources().getString(R.string.create_endpoint), params, handler);
  }

  /**
   * The upload endpoint's reply is treated as the storage form configuration, which putInStorage
   * checks and then uses to post the file at the video's path.
   */
  public void upload(String id, final SynqVideo video, final SynqResponse handler) throws SynqException {
    // Builds API call to the upload endpoint, then sends the file to storage.
    HashMap<String, String> params = new HashMap<String, String>();
    params.put(apiLabel, apiKey);
    params.put("video_id", id);
    requestOne("POST", baseUrl + myContext.getResources().getString(R.string.upload_endpoint), params, new SynqResponse() {
      public void onSuccess(JsonObject aws_cfg) {
        try {
          File f = new File(video.getVideoFilePath());
          // An invalid configuration makes putInStorage throw, and that exception is redirected to
          // the caller's onFailure.
          putInStorage(aws_cfg, f, handler);
        } catch (SynqException e) {
          handler.onFailure(e);
        }
      }
      public void onFailure(Exception e) { handler.onFailure(e); }
    });
  }

  public void get(String id, SynqResponse handler) throws SynqException {
    // Builds API call to the details endpoint.
    HashMap<String, String> params = new HashMap<String, String>();
    params.put(apiLabel, apiKey);
    params.put("video_id", id);
    requestOne("POST", baseUrl + myContext.getResources().getString(R.string.details_endpoint), params, handler);
  }

  /**
   * Delegates to search with a filter string stored in resources, so results arrive through
   * onSuccess(JsonArray).
   */
  public void all(SynqResponse handler) throws SynqException {
    // Calls search using built-in 'all' query.
    search(myContext.getResources().getString(R.string.all_query), handler);
  }

  /**
   * Unlike the other calls, search uses requestMany, so the handler's JsonArray overload receives
   * the result.
   */
  public void search(String jsCode, SynqResponse handler) throws SynqException {
    // Builds API call to the search endpoint.
    HashMap<String, String> params = new HashMap<String, String>();
    params.put(apiLabel, apiKey);
    params.put("filter", jsCode);
    requestMany("POST", baseUrl + myContext.getResources().getString(R.string.search_endpoint), params, handler);
  }

  public void update(String video_id, String jsCode, SynqResponse handler) throws SynqException {
    // Builds API call to the update endpoint.
    HashMap<String, String> params = new HashMap<String, String>();
    params.put(apiLabel, apiKey);
    params.put("video_id", video_id);
    // update sends its jsCode as the source field, whereas search sends its jsCode as filter.
    params.put("source", jsCode);
    requestOne("POST", baseUrl + myContext.getResources().getString(R.string.update_endpoint), params, handler);  
  }

  public void getStreams(String video_id, SynqResponse handler) throws SynqException {
    // Builds API call to the stream endpoint.
    HashMap<String, String> params = new HashMap<String, String>();
    params.put(apiLabel, apiKey);
    params.put("video_id", video_id);
    requestOne("POST", baseUrl + myContext.getResources().getString(R.string.stream_endpoint), params, handler);
  }

  /**
   * Sends params as form body fields, returns before the response arrives, and later calls
   * handler.onFailure or handler.onSuccess(JsonObject).
   */
  public void requestOne(String type, String url, HashMap<String, String> params, final SynqResponse handler) throws SynqException {
    // The API key must be among the params
    if(params.get(apiLabel) == null) { throw new SynqException("No API Key Provided"); }

    // Build the request
    Builders.Any.B b = Ion.with(myContext).load(type, url);

    // Attach params to request if given
    if(params != null) {
      // Each entry is removed after it is copied onto the request, so the caller's map is left
      // empty; removing through the iterator avoids a ConcurrentModificationException.
      Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, String> pairs = it.next();
        b.setBodyParameter(pairs.getKey(), pairs.getValue());
        it.remove();
      }
    }

    // Perform the request and handle the response asynchronously
    b.asJsonObject().withResponse()
    .setCallback(new FutureCallback<Response<JsonObject>>() {
      @Override
      public void onCompleted(Exception e, Response<JsonObject> result) {
        if (e != null) {
          handler.onFailure(e);
        } else {
          if (result.getHeaders().code() >= 400) { // An error response carries the API's error message
            // For example, status 404 with body {"message":"not found"} reaches onFailure as a
            // SynqException reading not found, while status 399 would go to onSuccess.
            handler.onFailure(new SynqException(result.getResult().get("message").getAsString()));
          } else { handler.onSuccess(result.getResult()); }
        }
      }
    });
  }

  /**
   * Same flow as requestOne, but the reply is parsed as a JSON array and delivered to
   * onSuccess(JsonArray).
   */
  public void requestMany(String type, String url, HashMap<String, String> params, final SynqResponse handler) throws SynqException {
    // The API key must be among the params
    if(params.get(apiLabel) == null) { throw new SynqException("No API Key Provided"); }

    // Build the request
    Builders.Any.B b = Ion.with(myContext).load(type, url);

    // Attach params to request if given
    if(params != null) {
      Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, String> pairs = it.next();
        b.setBodyParameter(pairs.getKey(), pairs.getValue());
        it.remove();
      }
    }

    // Perform the request and handle the response asynchronously
    b.asJsonArray().withResponse()
    .setCallback(new FutureCallback<Response<JsonArray>>() {
      @Override
      public void onCompleted(Exception e, Response<JsonArray> result) {
        if (e != null) {
          handler.onFailure(e);
        } else {
          if (result.getHeaders().code() >= 400) {
            // Error replies are read as an array whose first element is an object holding the
            // message field.
            handler.onFailure(new SynqException(result.getResult().get(0).getAsJsonObject().get("message").getAsString()));
          } else { handler.onSuccess(result.getResult()); }
        }
      }
    });
  }

  /**
   * The six storage field names come from string resources; each must be a key of aws_cfg,
   * otherwise this throws synchronously before any request is sent.
   */
  protected void putInStorage(JsonObject aws_cfg, File f, final SynqResponse h) throws SynqException {
    String access = myContext.getResources().getString(R.string.aws_access);
    String type = myContext.getResources().getString(R.string.aws_type);
    String policy = myContext.getResources().getString(R.string.aws_policy);
    String sign = myContext.getResources().getString(R.string.aws_sign);
    String acl = myContext.getResources().getString(R.string.aws_acl);
    String key = myContext.getResources().getString(R.string.aws_key);

    // Upload with data specified from 'aws_cfg'
    if(aws_cfg.get(access) == null ||
      aws_cfg.get(type) == null ||
      aws_cfg.get(policy) == null ||
      aws_cfg.get(sign) == null ||
      aws_cfg.get(acl) == null ||
      aws_cfg.get(key) == null) {
      throw new SynqException("Invalid AWS Configuration provided");
    }

    // The target URL is aws_cfg's action field, which the check above does not cover.
    Ion.with(myContext).load("POST", aws_cfg.get("action").getAsString())
    .uploadProgressHandler(new ProgressCallback() {
      @Override
      public void onProgress(long downloaded, long total) { h.onProgress(downloaded, total); }
    }) // <<< Upload Progress
    .setMultipartParameter(access, aws_cfg.get(access).getAsString())
    .setMultipartParameter(type, aws_cfg.get(type).getAsString())
    .setMultipartParameter(policy, aws_cfg.get(policy).getAsString())
    .setMultipartParameter(sign, aws_cfg.get(sign).getAsString())
    .setMultipartParameter(acl, aws_cfg.get(acl).getAsString())
    .setMultipartParameter(key, aws_cfg.get(key).getAsString())
    .setMultipartFile("file", f)
    .asString()
    .setCallback(new FutureCallback<String>()
    {
      @Override
      public void onCompleted(Exception e, String result) {
        if(e != null) { h.onFailure(e); }
        else if (result != null && result.length() > 0) {
          // Any non-empty reply text is treated as a storage error, and an empty or null body
          // counts as success; the null passed to onSuccess is cast so that the JsonObject
          // overload is chosen, because a bare null would be ambiguous.
          h.onFailure(new SynqException(result));
        } else { h.onSuccess((JsonObject) null); }
      }
    });
  }
}
