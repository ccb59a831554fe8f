package jp.co.beltelio.xcp.main;

import jp.co.beltelio.xcp.message.Message;
import jp.co.beltelio.xcp.message.MessagePublisher;
import jp.co.beltelio.xcp.message.SystemMessageSource;

/**
 * Takes each message from the device's system-message source and hands it to the publisher,
 * until the source ends.
 */
public class PublisherThread implements Runnable
{
    private final MessagePublisher publisher;

    public PublisherThread( final MessagePublisher publisher )
    {
        this.publisher = publisher;
    }

    public void run()
    {
        Message message;
        while( ( message = SystemMessageSource.receive() ) != null )
        {
            publisher.publish( message );
        }
    }
}
