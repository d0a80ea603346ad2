// A stand-in for a networked sensor and relay device, as no real device can be had here. It speaks the frames of
// PROTOCOL.md with framing of its own (JDK classes only): it logs in, uploads real-time data of its nodes every
// upload interval (parameter 1, seconds), keeps each upload as a stored record and answers the library's commands.
// Run: java stubs/DeviceStub.java <host> <port> <device address>
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class DeviceStub {

	static int addr;
	static Socket socket;
	static short seq;
	static long clockOffset;
	static byte switchValue;
	static int uploads;
	static final Map<Short, byte[]> params = new TreeMap<Short, byte[]>();
	static final Map<Short, byte[]> stored = new LinkedHashMap<Short, byte[]>();

	public static void main(String[] args) throws Exception {
		addr = Integer.parseInt(args[2]);
		params.put((short) 1, ByteBuffer.allocate(2).putShort((short) 10).array());
		params.put((short) 2, InetAddress.getByName(args[0]).getAddress());
		params.put((short) 3, ("Stub " + addr).getBytes("GB2312"));
		params.put((short) 4, new byte[] { 1 });
		params.put((short) 5, ByteBuffer.allocate(4).putFloat(0.5f).array());
		new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(1000L * (ByteBuffer.wrap(params.get((short) 1)).getShort() & 0xFFFF));
					synchronized (DeviceStub.class) {
						uploads++;
						stored.put(++seq, nodes());
						send(2, seq, stored.get(seq));
					}
				} catch (Exception e) {
				}
			}
		}).start();
		while (true) {
			try {
				socket = new Socket(args[0], Integer.parseInt(args[1]));
				send(0, ++seq, new byte[0]);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[11], payload;
				do {
					in.readFully(head);
					payload = new byte[ByteBuffer.wrap(head, 5, 2).getShort() & 0xFFFF];
					in.readFully(payload);
					in.readByte();
				} while (handle(ByteBuffer.wrap(head, 7, 2).getShort(), ByteBuffer.wrap(head, 9, 2).getShort(), payload));
				socket.close();
			} catch (IOException e) {
				System.out.println("Disconnected: " + e.getMessage());
			}
			Thread.sleep(1000);
		}
	}

	static synchronized boolean handle(short code, short s, byte[] payload) throws IOException {
		StringBuilder hex = new StringBuilder();
		for (byte b : payload) {
			hex.append(String.format("%02X", b));
		}
		System.out.printf("Got %04X seq %d: %s%n", code, s, hex);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		switch (code) {
			case 0x01:
				for (int i = in.readByte(); i > 0; i--) {
					short nodeId = in.readShort();
					byte value = in.readByte();
					if (nodeId == 2) {
						switchValue = value;
					}
				}
				break;
			case 0x02:
				out.write(nodes());
				break;
			case 0x04:
				stored.remove(s);
				return true;
			case 0x05:
				out.writeInt(stored.size());
				break;
			case 0x06:
				send(6, s, new byte[0]);
				for (Map.Entry<Short, byte[]> record : stored.entrySet()) {
					send(4, record.getKey(), record.getValue());
				}
				return true;
			case 0x07:
				clockOffset = in.readInt() - System.currentTimeMillis() / 1000;
				break;
			case 0x08:
				return false;
			case 0x09:
				out.writeShort(params.size());
				for (short id : params.keySet()) {
					out.writeShort(id);
				}
				break;
			case 0x0A:
				out.writeShort(in.readShort());
				while (in.available() > 0) {
					short id = in.readShort();
					out.writeShort(id);
					out.writeByte(params.get(id).length);
					out.write(params.get(id));
				}
				break;
			case 0x0B:
				for (int i = in.readShort(); i > 0; i--) {
					short id = in.readShort();
					byte[] value = new byte[in.readByte() & 0xFF];
					in.readFully(value);
					params.put(id, value);
				}
				code = 0x0C;
				break;
			default:
				return true;
		}
		send(code, s, bytes.toByteArray());
		return true;
	}

	static byte[] nodes() throws IOException {
		long time = System.currentTimeMillis() / 1000 + clockOffset;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[][] values = { ByteBuffer.allocate(4).putShort((short) (20 + time / 60 % 10)).putShort((short) (40 + time % 30)).array(),
				{ switchValue }, ByteBuffer.allocate(4).putInt(uploads).array(), params.get((short) 3) };
		int[] types = { 9, 8, 5, 10 };
		for (int i = 0; i < values.length; i++) {
			out.writeShort(i + 1);
			out.writeByte(values[i].length + 6);
			out.writeByte(0x80);
			out.writeByte(types[i]);
			out.write(values[i]);
			out.writeInt((int) time);
		}
		return bytes.toByteArray();
	}

	static synchronized void send(int code, short s, byte[] payload) throws IOException {
		ByteBuffer frame = ByteBuffer.allocate(12 + payload.length).put((byte) 0x7E).putInt(addr).putShort((short) payload.length);
		frame.putShort((short) code).putShort(s).put(payload);
		byte sum = 0;
		for (int i = 0; i < frame.capacity() - 1; i++) {
			sum += frame.get(i);
		}
		socket.getOutputStream().write(frame.put(sum).array());
	}
}
