/*
 * Sends single text messages to one topic on an MQTT broker at port 1883. On each call, publish
 * builds, connects, uses, disconnects and closes a client of its own, so nothing is shared between
 * calls.
 */
package info.belvono.IoTP;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Publishes single messages to a topic on tcp://broker:1883, connecting for each one.
 */
public class MqttPublisher {
	String broker, topic;

	public MqttPublisher(String broker, String topic) {
		this.broker = broker;
		this.topic = topic;
	}

	public void publish(String message) throws MqttException {
		// The port is fixed here, unlike in MqttSubscriber.
		MqttClient client = new MqttClient("tcp://" + broker + ":1883", MqttClient.generateClientId(), new MemoryPersistence());
		client.connect();
		client.publish(topic, new MqttMessage(message.getBytes()));
		client.disconnect();
		client.close();
	}
}
