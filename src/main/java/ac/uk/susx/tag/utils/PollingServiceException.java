package ac.uk.susx.tag.utils;

/**
 * Thrown when a step of the polling service (import, index back or clear) fails.
 */
public class PollingServiceException extends Exception {

  public PollingServiceException(String message) {
	super(message);
  }
}
