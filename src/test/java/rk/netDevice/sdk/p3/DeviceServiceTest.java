/*
 * Runs the shared DeviceService on a free local port and plays the devices over plain sockets.
 * Frames written to a socket must reach the listener, which puts every frame it gets into one
 * queue. Commands sent through the service must be read back from the socket byte for byte.
 * Helpers build frames and node records in the library's layout, so expected bytes are computed.
 * The service and queue are static, so the queue is emptied before each test and each test uses
 * its own device address.
 */
package rk.netDevice.sdk.p3;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceServiceTest {

	/**
	 * Filled by the listener and drained with next(); all tests share it.
	 */
	private static final BlockingQueue<DataFrame> received = new LinkedBlockingQueue<DataFrame>();
	private static final DeviceService service = DeviceService.getInstance();
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 lets the system pick a free port, which is then closed so the service can
		// bind it.
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		service.setParamFile("params.dat");
		service.addDataListener(new IDataListener() {
			public void receiveLoginData(LoginData data) { received.add(data); }
			public void receiveTelecontrolAck(TelecontrolAck data) { received.add(data); }
			public void receiveRealTimeData(RealTimeData data) { received.add(data); }
			public void receiveStoreData(StoreData data) { received.add(data); }
			public void receiveStoreDataCount(StoreDataCount data) { received.add(data); }
			public void receiveStoreDataAck(StoreDataAck data) { received.add(data); }
			public void receiveTimingAck(TimingAck data) { received.add(data); }
			public void receiveParamIds(ParamIds data) { received.add(data); }
			public void receiveParamItems(ParamItems data) { received.add(data); }
			public void receiveDataTransAck(DataTransAck data) { received.add(data); }
		});
		// start runs on its own thread. connect() keeps retrying until the port accepts
		// connections.
		new Thread(() -> {
			try {
				service.start("localhost", port);
			} catch (InterruptedException e) {
			}
		}).start();
	}

	@Before
	public void clear() {
		received.clear();
	}

	static byte[] frame(int addr, int code, int seq, byte[] payload) {
		ByteBuffer buffer = ByteBuffer.allocate(12 + payload.length).put((byte) 0x7E).putInt(addr);
		buffer.putShort((short) payload.length).putShort((short) code).putShort((short) seq).put(payload);
		byte sum = 0;
		for (int i = 0; i < buffer.capacity() - 1; i++) {
			sum += buffer.get(i);
		}
		return buffer.put(sum).array();
	}

	/**
	 * A node record: a two-byte id, a length byte of 2 plus the rest (which covers flags and
	 * type), the flags, the type, then the rest.
	 */
	static byte[] record(int nodeId, int flags, int type, byte[] rest) {
		return ByteBuffer.allocate(5 + rest.length).putShort((short) nodeId).put((byte) (2 + rest.length)).put((byte) flags)
				.put((byte) type).put(rest).array();
	}

	static byte[] bytes(int... values) {
		byte[] res = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			res[i] = (byte) values[i];
		}
		return res;
	}

	static byte[] concat(byte[]... parts) {
		ByteBuffer buffer = ByteBuffer.allocate(2048);
		for (byte[] part : parts) {
			buffer.put(part);
		}
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	/**
	 * Reads exactly one frame: the 11-byte header, then the payload length taken from bytes 5 and
	 * 6, plus one checksum byte.
	 */
	static byte[] read(Socket device) throws Exception {
		DataInputStream in = new DataInputStream(device.getInputStream());
		byte[] frame = new byte[2048];
		in.readFully(frame, 0, 11);
		int len = ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
		in.readFully(frame, 11, len + 1);
		return Arrays.copyOf(frame, 12 + len);
	}

	/**
	 * Retries refused connections every 100 ms and gives up after 52 tries. The 5 s read timeout
	 * makes a missing reply fail instead of hang.
	 */
	static Socket connect() throws Exception {
		for (int i = 0;; i++) {
			try {
				Socket device = new Socket("localhost", port);
				device.setSoTimeout(5000);
				return device;
			} catch (ConnectException e) {
				if (i > 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends DataFrame> T next(Class<T> type) throws Exception {
		DataFrame data = received.poll(5, TimeUnit.SECONDS);
		assertTrue(String.valueOf(data), type.isInstance(data));
		return (T) data;
	}

	/**
	 * Logs in with sequence number 9. It expects both the listener call and the identical
	 * empty-payload frame echoed back.
	 */
	static Socket login(int addr) throws Exception {
		Socket device = connect();
		device.getOutputStream().write(frame(addr, 0, 9, new byte[0]));
		assertEquals(addr, next(LoginData.class).getDeviceAddr());
		assertArrayEquals(frame(addr, 0, 9, new byte[0]), read(device));
		return device;
	}

	@Test
	public void loginIsAcked() throws Exception {
		login(1).close();
	}

	@Test
	public void realTimeDataGivesNodes() throws Exception {
		byte[] time = ByteBuffer.allocate(4).putInt(1700000000).array();
		byte[] location = concat(ByteBuffer.allocate(8).putFloat(120.5f).putFloat(30.25f).array(), bytes(1));
		// Seven records of different types. The test expects flag 0x80 to append a 4-byte time,
		// 0x40 a location of two floats and one byte, and 0xC0 both, with the time first.
		byte[] nodes = concat(record(1, 0x80, 2, concat(bytes(0xFF, 0xFB), time)),
				record(2, 0x40, 6, concat(ByteBuffer.allocate(4).putFloat(21.5f).array(), location)),
				record(3, 0xC0, 9, concat(bytes(0, 25, 0, 60), time, location)), record(4, 0, 10, "abc".getBytes()),
				record(5, 0, 5, bytes(0xEE, 0x6B, 0x28, 0x00)), record(6, 0, 11, location), record(7, 0, 8, bytes(1)));
		Socket device = connect();
		device.getOutputStream().write(frame(2, 2, 1, nodes));
		List<NodeData> list = next(RealTimeData.class).getNodeList();
		assertEquals(7, list.size());
		// Type 2 with FF FB is read as signed, giving -5. Type 5 with EE 6B 28 00 is read as
		// unsigned, giving 4000000000.
		assertEquals(Long.valueOf(-5), list.get(0).getIntData());
		assertEquals(Integer.valueOf(1700000000), list.get(0).getRecordTime());
		assertEquals("21.5 120.5 30.25", list.get(1).getFloatData() + " " + list.get(1).getLng() + " " + list.get(1).getLat());
		assertEquals(DataTypes.TemHum, list.get(2).getDataType());
		// Type 9 with 00 19 00 3C gives temperature 25 and humidity 60, shown as "25.0,60.0".
		assertEquals("25.0,60.0 1700000000 120.5", list.get(2).getData() + " " + list.get(2).getRecordTime() + " " + list.get(2).getLng());
		assertEquals("abc", list.get(3).getStringData());
		assertEquals(Long.valueOf(4000000000L), list.get(4).getIntData());
		assertEquals("120.5,30.25", list.get(5).getData());
		assertEquals(1, list.get(5).getCoordinateType());
		assertEquals(Integer.valueOf(1), list.get(6).getSwitchData());
		device.close();
	}

	@Test
	public void storeDataIsAcked() throws Exception {
		Socket device = connect();
		// A type 3 value of 00 2A (42), followed by the time 65 53 F1 00, which is 1700000000.
		device.getOutputStream().write(frame(3, 4, 7, record(1, 0x80, 3, bytes(0, 42, 0x65, 0x53, 0xF1, 0x00))));
		NodeData node = next(StoreData.class).getNodeList().get(0);
		assertEquals("42 1700000000", node.getData() + " " + node.getRecordTime());
		// Stored data must be acknowledged with code 4, sequence number 7 and no payload.
		assertArrayEquals(frame(3, 4, 7, new byte[0]), read(device));
		device.close();
	}

	@Test
	public void commandsReachTheDevice() throws Exception {
		Socket device = login(4);
		service.telecontrol(4, (short) 1, Arrays.asList(new TelecontrolParam((short) 2, (byte) 1)));
		// One telecontrol parameter: count 1, node 00 02, value 1.
		assertArrayEquals(frame(4, 1, 1, bytes(1, 0, 2, 1)), read(device));
		service.timing(4, (short) 2);
		byte[] timing = read(device);
		// The clock value varies, so the expected frame copies the received payload. Only the time
		// itself is checked, and it must be within 5 s of now.
		assertArrayEquals(frame(4, 7, 2, Arrays.copyOfRange(timing, 11, 15)), timing);
		assertEquals(System.currentTimeMillis() / 1000, Common.DataUtils.getIntBig(timing, 11), 5);
		service.readParamItems(4, (short) 3, Arrays.asList((short) 1, (short) 3));
		assertArrayEquals(frame(4, 0x0A, 3, bytes(0, 2, 0, 1, 0, 3)), read(device));
		String[] values = { "30", "127.0.0.1", "Pump", "1", "1.5" };
		ParamItem[] items = new ParamItem[5];
		for (int i = 0; i < 5; i++) {
			items[i] = DeviceParamManager.getInstance().getParamItem((short) (i + 1));
			items[i].setValue(values[i]);
		}
		service.writeParamItems(4, (short) 4, Arrays.asList(items));
		// Count 00 05, then the id, length and value of each item. 30 becomes the two bytes 00 1E,
		// the address four decimal bytes, Pump four text bytes, 1 a single byte, and 1.5 the float
		// 3F C0 00 00.
		assertArrayEquals(frame(4, 0x0B, 4, concat(bytes(0, 5, 0, 1, 2, 0, 30, 0, 2, 4, 127, 0, 0, 1, 0, 3, 4), "Pump".getBytes(),
				bytes(0, 4, 1, 1, 0, 5, 4, 0x3F, 0xC0, 0, 0))), read(device));
		service.callRealTimeData(4, (short) 5);
		service.readStoreDataCount(4, (short) 6);
		service.readStoreData(4, (short) 7);
		service.readParamItemsIds(4, (short) 8);
		service.reboot(4, (short) 9);
		// The payload-free commands must arrive in call order, with codes 2, 5, 6, 9, 8 and
		// sequence numbers 5 to 9.
		for (int[] codeSeq : new int[][] { { 2, 5 }, { 5, 6 }, { 6, 7 }, { 9, 8 }, { 8, 9 } }) {
			assertArrayEquals(frame(4, codeSeq[0], codeSeq[1], new byte[0]), read(device));
		}
		device.close();
	}

	@Test
	public void repliesReachTheListener() throws Exception {
		Socket device = login(5);
		device.getOutputStream().write(frame(5, 5, 1, bytes(0, 0, 0, 7)));
		assertEquals(7, next(StoreDataCount.class).getCount());
		device.getOutputStream().write(frame(5, 9, 2, bytes(0, 3, 0, 1, 0, 3, 0, 4)));
		assertEquals(Arrays.asList((short) 1, (short) 3, (short) 4), next(ParamIds.class).getParamIds());
		// Three items, each given as id, length and value. Id 1 holds 60, id 3 the text Fan, and
		// id 4 the byte 1, whose description is auto.
		device.getOutputStream().write(frame(5, 0x0A, 3, concat(bytes(0, 3, 0, 1, 2, 0, 60, 0, 3, 3), "Fan".getBytes(), bytes(0, 4, 1, 1))));
		List<ParamItem> items = next(ParamItems.class).getParamItems();
		assertEquals("Upload interval (s)=60", items.get(0).getParamName() + "=" + items.get(0).getValue());
		assertEquals("Device name=Fan", items.get(1).getParamName() + "=" + items.get(1).getValue());
		assertEquals("auto", items.get(2).getValueDescription().get(items.get(2).getValue()));
		// A length byte of 130 is above 127, so it must be read unsigned for the id-1 item after
		// it to be found. The test expects the first item returned to hold 30.
		device.getOutputStream().write(frame(5, 0x0A, 8, concat(bytes(0, 2, 0, 6, 130), new byte[130], bytes(0, 1, 2, 0, 30))));
		assertEquals("30", next(ParamItems.class).getParamItems().get(0).getValue());
		// Four frames sent in one write must still arrive as four separate frames, in order.
		device.getOutputStream().write(concat(frame(5, 1, 4, new byte[0]), frame(5, 6, 5, new byte[0]), frame(5, 7, 6, new byte[0]),
				frame(5, 0x0C, 7, new byte[0])));
		assertEquals(4, next(TelecontrolAck.class).getSeqNum());
		assertEquals(5, next(StoreDataAck.class).getSeqNum());
		assertEquals(6, next(TimingAck.class).getSeqNum());
		assertEquals(7, next(DataTransAck.class).getSeqNum());
		device.close();
	}

	@Test
	public void badFramesCloseTheConnection() throws Exception {
		// Byte 11 of an empty-payload frame is its checksum, so this change breaks only the
		// checksum.
		byte[] badCheck = frame(6, 0, 1, new byte[0]);
		badCheck[11]++;
		byte[] badHead = frame(6, 0, 1, new byte[0]);
		// Raising both the head byte and the checksum by one keeps the sum correct, so only the
		// 0x7E check fails.
		badHead[0]++;
		badHead[11]++;
		// A code 3 frame passes every check but has no frame class.
		for (byte[] bad : new byte[][] { badCheck, badHead, frame(6, 3, 1, new byte[0]) }) {
			Socket device = connect();
			device.getOutputStream().write(bad);
			// A read of -1 means the server closed the connection, and no frame may reach the
			// listener.
			assertEquals(-1, device.getInputStream().read());
			device.close();
		}
		assertNull(received.poll());
	}

	@Test
	public void paramFileWithWrongHashLoadsNothing() throws Exception {
		byte[] data = Files.readAllBytes(new File("params.dat").toPath());
		// Alters one byte in a copy of params.dat. The test expects parameter 1's name to stay the
		// same, so the altered file must not replace the definitions already loaded.
		data[34]++;
		File file = File.createTempFile("params", ".dat");
		file.deleteOnExit();
		Files.write(file.toPath(), data);
		service.setParamFile(file.getPath());
		assertEquals("Upload interval (s)", DeviceParamManager.getInstance().getParamItem((short) 1).getParamName());
	}

	@Test
	public void commandToUnconnectedDeviceFails() {
		// No device with address 99 has connected, so the command must return false.
		assertFalse(service.reboot(99, (short) 1));
	}
}
