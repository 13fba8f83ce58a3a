/*
 * Holds one MQTT subscription. subscribe creates the client, attaches the callback, connects and
 * subscribes. unsubscribe ends the subscription and releases the client; it needs a prior
 * subscribe, because client is null until then.
 */
package info.belvono.IoTP;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Subscribes to one topic on tcp://broker:port and hands each message to the callback.
 */
public class MqttSubscriber {
	String broker, port, topic;
	MqttCallback callback;
	MqttClient client;

	public MqttSubscriber(String broker, String port, String topic, MqttCallback callback) {
		this.broker = broker;
		this.port = port;
		this.topic = topic;
		this.callback = callback;
	}

	public void subscribe() throws MqttException, InterruptedException {
		client = new MqttClient("tcp://" + broker + ":" + port, MqttClient.generateClientId(), new MemoryPersistence());
		// Set before connect, so that no message or connection loss can arrive before a handler is
		// in place.
		client.setCallback(callback);
		client.connect();
		client.subscribe(topic);
	}

	public void unsubscribe() throws MqttException, InterruptedException {
		client.unsubscribe(topic);
		client.disconnect();
		client.close();
	}
}
