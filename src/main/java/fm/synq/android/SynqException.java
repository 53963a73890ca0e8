/*
 * Checked exception carrying an optional message, used to report request and upload failures.
 */
package fm.synq.android;

public class SynqException extends Exception {

  public SynqException() {}
  public SynqException(String err) {
    super(err);
  }

}
