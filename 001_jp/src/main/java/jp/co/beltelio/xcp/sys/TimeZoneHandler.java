/*
 * Listens on the "timezone" topic and makes each non-null message body the JVM-wide default time
 * zone, logging the body and the resolved zone before setting it.
 */
package jp.co.beltelio.xcp.sys;

import java.util.TimeZone;
import java.util.logging.Logger;

import jp.co.beltelio.xcp.message.DefaultTopic;
import jp.co.beltelio.xcp.message.Message;
import jp.co.beltelio.xcp.message.MessageException;
import jp.co.beltelio.xcp.message.MessageSubscriber;
import jp.co.beltelio.xcp.message.Topic;

public class TimeZoneHandler implements MessageSubscriber {

	private static final Topic TOPIC = new DefaultTopic("timezone");
	 private String loggerName = System.getProperty("jp.co.beltelio.xcp.framework.loggername",
             TimeZoneHandler.class.getName());
	
	private Logger logger = Logger.getLogger(loggerName);

	/**
	 * 受け取るトピックを返します。
	 * 
	 */
	public Topic getTopic() {

		return TOPIC;
	}

	/**
	 * メッセージを処理します。
	 * 
	 */
	public void onMessage(Message message) throws MessageException {

		String bd = message.getBody();

		if (bd != null) {
			// An ID that TimeZone does not recognise yields GMT rather than an error, so an
			// unknown body still changes the default.
			TimeZone tz = TimeZone.getTimeZone(bd);

			logger.info(bd + ":" + tz);

			TimeZone.setDefault(tz);

		}

	}
}
