/*
 * Checks the push client's protocol handling with packages and bytes fed in directly.
 * ReceiveThread is given raw bytes, while Recorder, a MessageClient subclass, takes packages
 * through receive and logs each callback as a line, so a test can compare the whole sequence.
 * Outgoing packages are compared byte for byte with TestPush.frame, and message content must be
 * encoded the same way by Base64Util and TestPush.encode. The older APNSAgent is checked
 * separately for its notice about an unregistered target.
 */
package com.quaviro.sled.tcp.link;

import com.quaviro.sled.TestPush;
import com.quaviro.sled.apns.APNSAgent;
import com.quaviro.sled.apns.APNSMessage;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.tcp.DataContent;
import com.quaviro.sled.tcp.link.send.HeartbeatSendPackage;
import com.quaviro.sled.tcp.link.send.MessageSendPackage;
import com.quaviro.sled.tcp.link.send.OffLineMsgGoOnSendPackage;
import com.quaviro.sled.tcp.link.send.ReceiveReceiptSendPackage;
import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.tcp.receive.ReceiveThread;
import com.quaviro.sled.tcp.send.SendPackage;
import com.quaviro.sled.util.Base64Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The push protocol's rules as the client keeps them: frames, content encoding, send receipts, offline sections. */
@RunWith(RobolectricTestRunner.class)
public class MessageClientTest {

	/** The connection without its socket: what the client does with each package, recorded. */
	static class Recorder extends MessageClient {
		/**
		 * Each callback appends one line here, in the order the client makes the calls; tests
		 * compare the whole list.
		 */
		final List<String> events = new ArrayList<String>();

		Recorder() {
			super("127.0.0.1", 1);
			isOffLine = true; // as after a connect
		}

		/**
		 * Builds a package with no data segment when payload is null and with one UTF-8 segment
		 * otherwise, lets the client handle it, then calls flush before the test looks at the
		 * results.
		 */
		void receive(int cmd, String payload) throws Exception {
			ReceivePackage pkg = new ReceivePackage((byte) cmd, (byte) 0);
			if (payload != null)
				pkg.setDataContents(new DataContent[]{new DataContent(payload.getBytes("UTF-8"))});
			receivePackage(pkg);
			flush();
		}

		/**
		 * Calls flush before returning pkgList, the client's list of outgoing packages; the
		 * offline test reads the go-on request from the end of this list.
		 */
		List<SendPackage> queued() {
			flush();
			return pkgList;
		}

		@Override
		public void receiveMessage(BaseMessageModel msg) throws Exception {
			// The real handling runs first, so an event is logged only after the client has
			// processed the message.
			super.receiveMessage(msg);
			events.add("received " + msg.getMsgId() + " " + msg.getContent());
		}

		@Override
		public void sendedResult(BaseMessageModel msg, int result) {
			events.add("sent " + msg.getMsgId() + " " + result + " at " + msg.getSendTime());
		}

		@Override
		public void offLine(BaseMessageModel msg) {
			events.add("target offline " + msg.getMsgId());
		}

		@Override
		public BaseMessageModel generateUnregistMsg(BaseMessageModel msg) {
			// The notice's id is the original id with an unregistered- prefix, and its content
			// stays null, which is why the log line reads "received unregistered-p2 null".
			MessageModel notice = new MessageModel();
			notice.setMsgId("unregistered-" + msg.getMsgId());
			return notice;
		}

		@Override
		public BaseMessageModel parseJsonToMessage(String json) {
			return MessageModel.parseJsonToMessage(json);
		}

		@Override
		public BaseMessageModel cloneMsgModel(BaseMessageModel msg) {
			// Returns the same object, so whatever the client sets on the clone is also set on the
			// message the test built.
			return msg;
		}

		@Override
		public BaseMessageModel createMsgModel(String a, String b, String c, int d, int e, String f) {
			return null;
		}

		@Override
		public void updateToken() {
		}
	}

	/**
	 * talkWithType 1 addresses a person and any other value a group; the content carries a face
	 * token so that encoding of non-ASCII text is exercised.
	 */
	static MessageModel message(String msgId, int talkWithType) {
		MessageModel m = new MessageModel();
		m.setMsgId(msgId);
		m.setMsgType(1);
		m.setToId(talkWithType == 1 ? "u_lisi" : "g_dev");
		m.setToType(talkWithType);
		m.setTalkWithType(talkWithType);
		m.setContent("你好[微笑]");
		return m;
	}

	/**
	 * An inbound message as JSON, with its content encoded the way the client expects to decode
	 * it.
	 */
	static String incoming(String msgId, long sendTime, String content) throws Exception {
		return new JSONObject().put("msg_id", msgId).put("msg_type", 1).put("from_id", "u_lisi").put("from_name", "李四")
				.put("from_type", 1).put("to_id", "u_zhangsan").put("to_name", "张三").put("to_type", 1).put("send_time", sendTime)
				.put("is_read", 0).put("content", TestPush.encode(content)).toString();
	}

	@Test
	public void framesAreReadWhetherSplitJoinedOrWithoutTheirMarkerAndWrittenTheSameWay() throws Exception {
		final List<ReceivePackage> got = new ArrayList<ReceivePackage>();
		ReceiveThread reader = new ReceiveThread(null, null) {
			@Override
			protected void receivePackage(ReceivePackage pkg) {
				got.add(pkg);
			}
		};
		// Whatever way the bytes are split, these three reads must yield exactly one package; the
		// count of 4 below checks this together with the three joined frames.
		byte[] message = TestPush.frame(0x03, incoming("m1", 1, "早上好"));
		// one frame in three reads, cut inside its length and inside its text
		reader.receive(message, 0, 6);
		reader.receive(message, 6, 20);
		reader.receive(message, 26, message.length - 26);
		// three frames in one read: no segment, one segment, and one without its leading 0x05
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		joined.write(TestPush.frame(0x10, null));
		joined.write(TestPush.frame(0xC8, "{}"));
		byte[] end = TestPush.frame(0x61, "{\"count\":0}");
		// Writing from offset 1 drops the leading 0x05 marker of the last frame.
		joined.write(end, 1, end.length - 1);
		byte[] all = joined.toByteArray();
		reader.receive(all, 0, all.length);

		// One package comes from the split frame and three from the joined read.
		assertEquals(4, got.size());
		assertEquals(0x03, got.get(0).getCommandCode());
		assertEquals("早上好", TestPush.decode(new JSONObject(new String(got.get(0).getDataContents()[0].getData(), "UTF-8")).getString("content")));
		// The frame with no segment yields a package with a data count of 0.
		assertEquals(0, got.get(1).getDataCount());
		assertEquals((byte) 0xC8, got.get(2).getCommandCode());
		assertEquals("{\"count\":0}", new String(got.get(3).getDataContents()[0].getData(), "UTF-8"));

		// and the client writes frames the same way; content goes encoded
		assertArrayEquals(TestPush.frame(0x06, null), new HeartbeatSendPackage(30000).pack());
		assertArrayEquals(TestPush.frame(0x0D, "m1"), new ReceiveReceiptSendPackage("m1").pack());
		assertEquals(TestPush.encode("你好[微笑]"), Base64Util.ests("你好[微笑]"));
		assertEquals("你好[微笑]", new String(Base64Util.de(TestPush.encode("你好[微笑]")), "UTF-8"));
		byte[] packed = new MessageSendPackage(message("m2", 1)).pack();
		// A send package has an 8-byte header before its JSON body, which is why decoding starts
		// at offset 8 and runs for the length minus 8.
		assertEquals(TestPush.encode("你好[微笑]"), new JSONObject(new String(packed, 8, packed.length - 8, "UTF-8")).getString("content"));
	}

	@Test
	public void sendReceiptsFinishTheirMessageAndTellOfUnregisteredOrOfflineTargets() throws Exception {
		Recorder client = new Recorder();
		// Four messages are queued directly and g2 through sendMessage, so both paths register a
		// message that waits for its receipt.
		for (MessageModel m : new MessageModel[]{message("p1", 1), message("p2", 1), message("g1", 2), message("p3", 1)})
			client.sendPackage(new MessageSendPackage(m));
		client.sendMessage(message("g2", 2), null, null);
		// Called only for its flush; the returned list is not needed here.
		client.queued();

		// Outcomes by case: p1 (a person, type 1, online false) is finished and its target
		// reported offline. p2 (a person, type 0) is finished and an unregistered notice is fed
		// back as a received message. g1 (a group, type 0) is only finished. "nobody" matches no
		// package and logs nothing. p3 with the unknown type 9 logs nothing. g2, with success
		// false, is finished and its content shown as a toast.
		client.receive(0x0D, "{\"type\":1,\"msg_id\":\"p1\",\"time\":1700000005000,\"online\":false}");
		client.receive(0x0D, "{\"type\":0,\"msg_id\":\"p2\",\"time\":1700000005001}");
		client.receive(0x0D, "{\"type\":0,\"msg_id\":\"g1\",\"time\":1700000005002,\"online\":false}");
		client.receive(0x0D, "{\"type\":1,\"msg_id\":\"nobody\",\"time\":1700000005003}");
		client.receive(0x0D, "{\"type\":9,\"msg_id\":\"p3\",\"time\":1700000005004}");
		client.receive(0x0D, "{\"type\":1,\"msg_id\":\"g2\",\"time\":1700000005005,\"success\":false,\"content\":\"你已不在该群组中，消息未发出\"}");
		// Runs the work posted to the main looper, such as the toast, before the assertions.
		ShadowLooper.idleMainLooper();

		// Each finished message is logged with result 3 and with the receipt's time as its send
		// time.
		assertEquals(Arrays.asList("sent p1 3 at 1700000005000", "target offline p1", "sent p2 3 at 1700000005001", "received unregistered-p2 null",
				"sent g1 3 at 1700000005002", "sent g2 3 at 1700000005005"), client.events);
		assertNull(client.findPackageByMsgId("p1"));
		assertNotNull(client.findPackageByMsgId("p3")); // a receipt type it doesn't know leaves the message waiting
		assertEquals("你已不在该群组中，消息未发出", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theOlderAgentTellsOfAnUnregisteredTargetInItsTalk() throws Exception {
		final List<MessageModel> notices = new ArrayList<MessageModel>();
		APNSAgent agent = new APNSAgent(RuntimeEnvironment.getApplication()) {
			// Only calls that are not send reports are kept; this is where the unregistered notice
			// arrives.
			@Override
			public void onNotifiy(boolean bSendRep, int sendType, String msgId, MessageModel msg) {
				if (!bSendRep)
					notices.add(msg);
			}
		};
		// Waits until the agent has its connector before sending.
		while (agent.mConnector == null)
			Thread.sleep(10);
		MessageModel sent = message("p1", 1);
		sent.setFromId("u_zhangsan");
		sent.setTalkWithId("u_lisi");
		agent.sendMessage(sent);
		// In this older receipt format, a type 0 receipt names the message id in content and gives
		// its time as time_long.
		agent.onRecvMessage(new APNSMessage((byte) 13, (byte) 0, new String[]{"{\"type\":0,\"content\":\"p1\",\"time\":\"\",\"time_long\":1700000005001}"}));
		agent.terminate();

		// Exactly one notice is expected; its from and talk-with ids are copied from the sent
		// message, so it lands in that conversation.
		assertEquals(1, notices.size());
		assertEquals("对方尚未注册", notices.get(0).getContent());
		assertEquals("u_zhangsan", notices.get(0).getFromId());
		assertEquals("u_lisi", notices.get(0).getTalkWithId());
	}

	@Test
	public void offlineMessagesComeInSectionsEachAskedForFromTheLastOneReceived() throws Exception {
		Recorder client = new Recorder();
		client.receive(0x65, "{\"count\":0}"); // nothing received yet: nothing to ask for
		assertTrue(client.queued().isEmpty());

		client.receive(0x03, incoming("o1", 1700000007000L, "第一条"));
		client.receive(0x03, incoming("o2", 1700000007001L, "第二条"));
		assertEquals(Arrays.asList("received o1 第一条", "received o2 第二条"), client.events);
		// With two messages received, a 0x65 count of 2 makes the client ask for the next section.
		client.receive(0x65, "{\"count\":2}");
		SendPackage goOn = client.queued().get(client.queued().size() - 1);
		assertTrue(goOn instanceof OffLineMsgGoOnSendPackage);
		// The request starts from the send time of the last message received, o2's 1700000007001,
		// and asks for 50 messages at a time.
		assertArrayEquals(TestPush.frame(0x66, "{\"startSendTime\":1700000007001,\"pageSize\":50}"), goOn.pack());

		// 0x61 ends the offline phase; afterwards the client no longer reports itself offline.
		client.receive(0x61, "{\"count\":0}");
		assertFalse(client.isOffLine());
	}
}
