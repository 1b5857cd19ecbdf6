/*
 * Adds only a class logger to what ServerNotifyService already provides.
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingHelper  extends ServerNotifyService {

	private static Logger logger = LoggerFactory.getLogger(LoggingHelper.class);

}
