/*
 * Runs a Netty TCP server that accepts device connections, splits the byte stream into frames and
 * decodes them with Resolver. Each decoded frame goes to the registered listeners, and the server
 * records which connection belongs to which device address. Every command method consults that
 * address map, so a device can be commanded only after it has sent at least one frame that
 * decodes. start blocks the calling thread until the server channel closes, so stop must be called
 * from another thread. timeoutPeriod is read as each connection is set up, so set it before
 * devices connect.
 */
package rk.netDevice.sdk.p3;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.internal.StringUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

public class DeviceService {

	private static DeviceService instance = new DeviceService();

	public static DeviceService getInstance() {
		return instance;
	}

	private DeviceService() {

	}

	/**
	 * Created lazily under the lock in addDataListener. The copy-on-write set ignores duplicate
	 * listeners and lets notification iterate while listeners are added or removed.
	 */
	private volatile Collection<IDataListener> dataListeners;

	public synchronized void addDataListener(IDataListener listener) {
		if (dataListeners == null) {
			dataListeners = new CopyOnWriteArraySet<IDataListener>();
		}
		dataListeners.add(listener);
	}

	/**
	 * Does nothing if no listener was ever added.
	 */
	public void removeDataListener(IDataListener listener) {
		if (dataListeners == null) {
			return;
		}
		dataListeners.remove(listener);
	}

	public void setParamFile(String fileName) {
		DeviceParamManager.getInstance().setParamFile(fileName);
	}

	/**
	 * Idle timeout in seconds; zero or a negative value disables the idle check.
	 */
	private int timeoutPeriod;

	public void setTimeoutPeriod(int timeoutPeriod) {
		this.timeoutPeriod = timeoutPeriod;
	}

	/**
	 * Maps each device address to its latest connection. The map is static, so it is shared by the
	 * whole process, and it is cleared whenever the server stops.
	 */
	private static Map<Integer, ChannelHandlerContext> deviceChannel = new ConcurrentHashMap<Integer, ChannelHandlerContext>();
	private ChannelFuture channelFuture = null;
	private boolean isRunning = false;

	public void start(String ip, int port) throws InterruptedException {
		if (isRunning) {
			return;
		}
		isRunning = true;
		// A loopback address becomes empty, which makes the bind below use the wildcard address,
		// so the server listens on all interfaces.
		if (!StringUtil.isNullOrEmpty(ip) && ("127.0.0.1".contentEquals(ip) || "localhost".equalsIgnoreCase(ip))) {
			ip = "";
		}
		// Netty treats 0 as its default thread count for the acceptor group; all connection
		// handling runs on the single worker thread.
		EventLoopGroup bossGroup = new NioEventLoopGroup(0);
		EventLoopGroup workerGroup = new NioEventLoopGroup(1);
		try {
			ServerBootstrap serverBootstrap = new ServerBootstrap();
			serverBootstrap.group(bossGroup, workerGroup);
			serverBootstrap.channel(NioServerSocketChannel.class);
			serverBootstrap.option(ChannelOption.SO_BACKLOG, 1024);
			serverBootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);
			serverBootstrap.childHandler(new ChannelInitializer<SocketChannel>() {

				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					ChannelPipeline p = ch.pipeline();
					if (timeoutPeriod > 0) {
						// Fires an ALL_IDLE event when nothing has been read or written for
						// timeoutPeriod seconds; InboundHandler closes the connection on that
						// event.
						p.addLast(new IdleStateHandler(0, 0, timeoutPeriod, TimeUnit.SECONDS));
					}
					// The frame length is a 2-byte big-endian field at offset 5, and the whole
					// frame is that value plus 12 bytes, so a field of 20 yields a 32-byte frame.
					// Frames over 2048 bytes are rejected, and nothing is stripped, so Resolver
					// sees the complete frame.
					p.addLast(new LengthFieldBasedFrameDecoder(2048, 5, 2, 5, 0));
					p.addLast(new InboundHandler());
				}
			});
			channelFuture = StringUtil.isNullOrEmpty(ip) ? serverBootstrap.bind(port).sync() : serverBootstrap.bind(ip, port).sync();
			// Blocks here until stop or an error closes the server channel.
			channelFuture.channel().closeFuture().sync();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit, including a failed bind, so start can be called again
			// afterwards.
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
			deviceChannel.clear();
			isRunning = false;
		}
	}

	/**
	 * Closing the server channel releases the wait in start, whose finally block shuts the event
	 * loops down. Does nothing before the server has bound.
	 */
	public void stop() {
		if (isRunning && channelFuture != null) {
			deviceChannel.clear();
			channelFuture.channel().close();
		}
	}

	/**
	 * The last handler in the pipeline, so it receives one complete frame per channelRead and must
	 * release it.
	 */
	class InboundHandler extends ChannelInboundHandlerAdapter {

		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
			if (evt instanceof IdleStateEvent) {
				IdleStateEvent event = (IdleStateEvent) evt;
				// Only the all-idle state is configured; other events pass on to the next handler.
				if (event.state() == IdleState.ALL_IDLE) {
					System.out.println("Read idle for too long, closing connection: " + ctx.channel().remoteAddress());
					ctx.close();
					return;
				}
			}
			super.userEventTriggered(ctx, evt);
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			try {
				ByteBuf buf = (ByteBuf) msg;
				byte[] req = new byte[buf.readableBytes()];
				buf.readBytes(req);
				DataFrame data = Resolver.resolve(req);
				// A frame that Resolver cannot decode closes the connection.
				if (data == null) {
					ctx.close();
					return;
				}

				// A device that reconnects on a new connection closes the old one and takes over
				// its address; further frames on the same connection leave the map unchanged.
				if (deviceChannel.containsKey(data.getDeviceAddr())) {
					ChannelHandlerContext old = deviceChannel.get(data.getDeviceAddr());
					if (old != ctx) {
						old.close();
						deviceChannel.put(data.getDeviceAddr(), ctx);
					}
				} else {
					deviceChannel.put(data.getDeviceAddr(), ctx);
				}

				// The reply is sent before listeners run, so a slow listener does not delay the
				// acknowledgement.
				if (data.isNeedAck()) {
					byte[] ack = data.getDownstreamFrame();
					if (ack != null) {
						ByteBuf bufAck = ctx.alloc().buffer();
						bufAck.writeBytes(ack);
						ctx.write(bufAck);
						ctx.flush();
					}
				}
				notifyListeners(data, ctx);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Released on every path, including after a decode error, because no later handler
				// takes ownership of the buffer.
				ReferenceCountUtil.release(msg);
			}
		}

		/**
		 * Dispatches on the frame's mark code and casts the frame to the matching subtype; frames
		 * with other codes reach no listener. Listeners run on the single worker thread, so a slow
		 * listener holds up every connection.
		 */
		private void notifyListeners(DataFrame data, ChannelHandlerContext ctx) {
			if (dataListeners == null) {
				return;
			}
			Iterator<IDataListener> iter = dataListeners.iterator();
			while (iter.hasNext()) {
				IDataListener listener = iter.next();
				String markCode = data.getMarkCode();
				switch (markCode) {
					case "0000":
						listener.receiveLoginData((LoginData) data);
						break;
					case "0001":
						listener.receiveTelecontrolAck((TelecontrolAck) data);
						break;
					case "0002":
						listener.receiveRealTimeData((RealTimeData) data);
						break;
					case "0004":
						listener.receiveStoreData((StoreData) data);
						break;
					case "0005":
						listener.receiveStoreDataCount((StoreDataCount) data);
						break;
					case "0006":
						listener.receiveStoreDataAck((StoreDataAck) data);
						break;
					case "0007":
						listener.receiveTimingAck((TimingAck) data);
						break;
					case "0009":
						listener.receiveParamIds((ParamIds) data);
						break;
					case "000A":
						listener.receiveParamItems((ParamItems) data);
						break;
					case "000C":
						listener.receiveDataTransAck((DataTransAck) data);
						break;
				}
			}
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			// Removes whichever address maps to this connection; if a newer connection has already
			// replaced it, that mapping is left alone.
			deviceChannel.values().remove(ctx);
			super.channelInactive(ctx);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
			// Closing triggers channelInactive, which drops the connection from the map.
			ctx.close();
		}
	}

	/**
	 * Returning true only means the bytes were handed to the channel; a write that fails later is
	 * not reported.
	 */
	private boolean sendData(ChannelHandlerContext ctx, byte[] data) {
		try {
			ByteBuf buf = ctx.alloc().buffer();
			buf.writeBytes(data);
			ctx.write(buf);
			ctx.flush();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Each command method sends only to a device currently in the map and returns false otherwise;
	 * seqNum is passed into the frame built by Command.
	 */
	public boolean telecontrol(int deviceAddr, short seqNum, List<TelecontrolParam> paramList) {
		if (deviceChannel.containsKey(deviceAddr)) {
			byte[] data = new Command.Telecontrol(deviceAddr, seqNum, paramList).getDownstreamFrame();
			return sendData(deviceChannel.get(deviceAddr), data);
		}
		return false;
	}

	public boolean callRealTimeData(int deviceAddr, short seqNum) {
		if (deviceChannel.containsKey(deviceAddr)) {
			byte[] data = new Command.CallRealTimeData(deviceAddr, seqNum).getDownstreamFrame();
			return sendData(deviceChannel.get(deviceAddr), data);
		}
		return false;
	}

	public boolean timing(int deviceAddr, short seqNum) {
		if (deviceChannel.containsKey(deviceAddr)) {
			byte[] data = new Command.Timming(deviceAddr, seqNum).getDownstreamFrame();
			return sendData(deviceChannel.get(deviceAddr), data);
		}
		return false;
	}

	public boolean readStoreDataCount(int deviceAddr, short seqNum) {
		if (deviceChannel.containsKey(deviceAddr)) {
			byte[] data = new Command.ReadStoreDataCount(deviceAddr, seqNum).getDownstreamFrame();
			return sendData(deviceChannel.get(deviceAddr), data);
		}
		return false;
	}

	public boolean readStoreData(int deviceAddr, short seqNum) {
		if (deviceChannel.containsKey(deviceAddr)) {
			byte[] data = new Command.ReadStoreData(deviceAddr, seqNum).getDownstreamFrame();
			return sendData(deviceChannel.get(deviceAddr), data);
		}
		return false;
	}

	public boolean readParamItemsIds(int deviceAddr, short seqNum) {
		if (deviceChannel.containsKey(deviceAddr)) {
			byte[] data = new Command.ReadParamItemsIds(deviceAddr, seqNum).getDownstreamFrame();
			return sendData(deviceChannel.get(deviceAddr), data);
		}
		return false;
	}

	public boolean readParamItems(int deviceAddr, short seqNum, List<Short> paramIds) {
		if (deviceChannel.containsKey(deviceAddr)) {
			byte[] data = new Command.ReadParamItems(deviceAddr, seqNum, paramIds).getDownstreamFrame();
			return sendData(deviceChannel.get(deviceAddr), data);
		}
		return false;
	}

	public boolean writeParamItems(int deviceAddr, short seqNum, List<ParamItem> paramItems) {
		if (deviceChannel.containsKey(deviceAddr)) {
			byte[] data = new Command.WriteParamItems(deviceAddr, seqNum, paramItems).getDownstreamFrame();
			return sendData(deviceChannel.get(deviceAddr), data);
		}
		return false;
	}

	public boolean reboot(int deviceAddr, short seqNum) {
		if (deviceChannel.containsKey(deviceAddr)) {
			byte[] data = new Command.Reboot(deviceAddr, seqNum).getDownstreamFrame();
			return sendData(deviceChannel.get(deviceAddr), data);
		}
		return false;
	}
}
