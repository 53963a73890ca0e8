/*
 * Holds a local video file path and a numeric id fixed at construction, plus a thumbnail path and
 * an API video id that stay null until set.
 */
package fm.synq.android;

public class SynqVideo {
  private long fileId;
  private String videoFilePath;
  private String videoThumbnailPath;
  private String apiVideoId;

  public SynqVideo(long f_id, String file_path) {
    fileId = f_id;
    videoFilePath = file_path;
  }

  public long getFileId() {
    return fileId;
  }

  /**
   * SynqHandler.upload builds the File it sends from this path.
   */
  public String getVideoFilePath() {
    return videoFilePath;
  }

  public String getVideoThumbnailPath() {
    return videoThumbnailPath;
  }

  public void setVideoThumbnailPath(String path) {
    videoThumbnailPath = path;
  }

  public String getApiVideoId() {
    return apiVideoId;
  }

  public void setApiVideoId(String videoID) {
    apiVideoId = videoID;
  }
}
