import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends text SMS messages over the network.
 */
public final class SmsSender implements Runnable {

    public static boolean sendRequested = false;
    public static String address, messageText;
    public static int status = 0; // 0 = idle, 2 = success, 3 = error

    public SmsSender () {
	(new Thread(this)).start();
    }

    public final void run () {
	String recipient, messageText;
	MessageConnection smsConnection;
	TextMessage messageObj;

	// Restarts polling if the sleep, or anything outside the guarded send, throws.
	while (true) {
	    try { 
		while (true) {
		    if (sendRequested) {
			// Cleared before sending, so a request raised during a send is served on a later pass.
			sendRequested = false;

			smsConnection = null;
			try {
			    recipient = SmsComposer.recipient;
			    messageText = SmsComposer.body;
		    
			    address = "sms://" + recipient;
			    SmsComposer.prepareMessage(messageText, recipient);
			    SmsSender.messageText = SmsComposer.composedText;
		    
			    smsConnection = (MessageConnection)Connector.open(address);
		    
			    messageObj = (TextMessage)smsConnection.
				newMessage(MessageConnection.TEXT_MESSAGE);
		    
			    messageObj.setPayloadText(SmsSender.messageText);
		    
			    smsConnection.send(messageObj);
			    status = 2;
			} catch (Exception e) {
			    status = 3;
			} finally {
			    // Closed whether the send succeeded or threw
			    try {
				if (smsConnection != null) {
				    smsConnection.close();
				}
			    } catch (Exception e) {}
			}
		    }

		    Thread.sleep(500);
		}
	    } catch (Exception e) {}
	}
    }
}
