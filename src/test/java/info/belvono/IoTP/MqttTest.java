/*
 * Tests MqttWindow against a broker on localhost: connecting, showing what it publishes, refusing
 * a wildcard topic and failing on a bad port. Also tests MQTTClient, whose printed messages are
 * caught by swapping System.out.
 */
package info.belvono.IoTP;

import static info.belvono.IoTP.TestUtil.onEdt;
import static info.belvono.IoTP.TestUtil.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Needs mosquitto on localhost:1883, and mqtt.broker.example pointed at it in /etc/hosts. */
class MqttTest {
	/**
	 * Builds the window on the event thread and fills in the broker and topic; the port field
	 * keeps the value the window gives it.
	 */
	static MqttWindow window(String topic) throws Exception {
		return onEdt(() -> {
			MqttWindow w = new MqttWindow();
			w.brokerjtf.setText("localhost");
			w.topicjtf.setText(topic);
			return w;
		});
	}

	/**
	 * Posting the action event acts as Enter in the message field.
	 */
	static void publish(MqttWindow w, String text) throws Exception {
		onEdt(() -> {
			w.jtf.setText(text);
			w.jtf.postActionEvent();
			return null;
		});
	}

	@Test
	void windowSubscribesShowsWhatItPublishesAndDisconnects() throws Exception {
		MqttWindow w = window("iotp/test");
		onEdt(() -> { w.connectB.doClick(); return null; });
		waitFor("Connected.", () -> w.jta.getText().contains("Connected.\n"));
		// An empty message goes first, and no line with an empty message may appear for it.
		publish(w, "");
		publish(w, "hello");
		waitFor("the message", () -> w.jta.getText().contains("Topic : iotp/test  Message: hello\n"));
		assertFalse(w.jta.getText().contains("Message: \n"));
		onEdt(() -> { w.connectB.doClick(); return null; });
		// The button's label changes at once, while the Disconnected. line appears later.
		assertEquals("Connect", w.connectB.getText());
		waitFor("Disconnected.", () -> w.jta.getText().endsWith("Disconnected.\n"));
	}

	@Test
	void windowRefusesAWildcardTopicAndSaysWhenItCannotConnect() throws Exception {
		MqttWindow w = window("iotp/+");
		publish(w, "hello");
		waitFor("the refusal", () -> w.jta.getText().contains("ワイルドカード文字"));
		onEdt(() -> {
			// Port 1 makes the connection fail.
			w.brokerportjtf.setText("1");
			w.connectB.doClick();
			return null;
		});
		waitFor("the failure", () -> w.jta.getText().contains("接続できませんでした。"));
	}

	@Test
	void clientPrintsEachMessageOfItsTopic() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		MQTTClient client = new MQTTClient();
		try {
			MqttPublisher publisher = new MqttPublisher("localhost", "office/locker/3");
			// Publishes again on each poll, because messages sent before MQTTClient has subscribed
			// on its own thread do not reach it.
			waitFor("the message", () -> {
				try {
					publisher.publish("open");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				return printed.toString().contains("Topic : office/locker/3  Message: open");
			});
		} finally {
			System.setOut(out);
			client.mthread.subscriber.unsubscribe();
		}
	}
}
