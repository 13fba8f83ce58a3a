/*
 * Standalone entry point that starts one MqttThread for a fixed broker and topic filter.
 */
package info.belvono.IoTP;

public class MQTTClient {
	MqttThread mthread;
	public static void main(String[] args) {
    	new MQTTClient();
    }
	
	public MQTTClient() {
		mthread = new MqttThread("mqtt.broker.example","office/locker/+");
	}
}
