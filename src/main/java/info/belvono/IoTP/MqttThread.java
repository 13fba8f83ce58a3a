/*
 * Prints to standard output every message on one topic from a broker at port 1883. The constructor
 * starts the thread, whose run only subscribes and then returns; after that the Paho client calls
 * messageArrived and connectionLost from its own threads.
 */
package info.belvono.IoTP;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Started by its constructor: subscribes to the topic on broker:1883 and prints each message.
 */
public class MqttThread extends Thread implements MqttCallback {
	MqttSubscriber subscriber;

	public MqttThread(String broker, String topic) {
		subscriber = new MqttSubscriber(broker, "1883", topic, this);
		start();
	}

	@Override public void run() {
		try {
			subscriber.subscribe();
		} catch (MqttException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override public void connectionLost(Throwable cause) {
		System.out.println("Connection lost");
	}

	@Override public void messageArrived(String topic, MqttMessage message) {
		System.out.println("Topic : " + topic + "  Message: " + new String(message.getPayload()));
	}

	/**
	 * Nothing is published through this client, so there is no delivery to track.
	 */
	@Override public void deliveryComplete(IMqttDeliveryToken token) {}
}
