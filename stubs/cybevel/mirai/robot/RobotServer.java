// Stand-in for the QQ robot (a Mirai bot, the maker's own server): it listens on a Unix domain socket, sends
// CONNECTED to the plug-in that connects, then BIND or UNBIND for each line typed as "bind <qq> <code>" or
// "unbind <qq>", and prints every response.
package cybevel.mirai.robot;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerDomainSocketChannel;
import io.netty.channel.unix.DomainSocketAddress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import cybevel.mc.libs.netty.handler.codec.protobuf.ProtobufDecoder;
import cybevel.mc.libs.netty.handler.codec.protobuf.ProtobufEncoder;
import cybevel.mc.libs.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import cybevel.mc.libs.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

@ChannelHandler.Sharable
public class RobotServer extends SimpleChannelInboundHandler<Packets.Response>
{
	public final BlockingQueue<Packets.Response> responses = new LinkedBlockingQueue<>();
	private final AtomicLong lastRequestID = new AtomicLong();
	private final EventLoopGroup group = new EpollEventLoopGroup();
	private volatile Channel plugin;

	public static void main(String[] args) throws IOException {
		RobotServer robot = new RobotServer();
		robot.listen(args.length > 0 ? args[0] : "/tmp/qqrobot.sock");

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			robot.send(line);
		}
		robot.close();
	}

	public void listen(String socketPath) throws IOException {
		// a robot that was killed leaves its socket file behind
		Files.deleteIfExists(Paths.get(socketPath));
		new ServerBootstrap()
				.group(group)
				.channel(EpollServerDomainSocketChannel.class)
				.childHandler(new ChannelInitializer<Channel>() {
					@Override
					protected void initChannel(Channel ch) {
						ch.pipeline().addLast(new ProtobufVarint32FrameDecoder(),
								new ProtobufDecoder(Packets.Response.getDefaultInstance()),
								new ProtobufVarint32LengthFieldPrepender(), new ProtobufEncoder(), RobotServer.this);
					}
				})
				.bind(new DomainSocketAddress(socketPath)).syncUninterruptibly();
	}

	public void close() {
		group.shutdownGracefully().syncUninterruptibly();
	}

	public void send(String line) {
		String[] words = line.trim().split("\\s+");
		var request = Packets.Request.newBuilder().setRequestID(lastRequestID.incrementAndGet());
		if (words.length == 3 && words[0].equals("bind")) {
			request.setType(Packets.Request.RequestType.BIND).putProperties("qq", words[1]).putProperties("id", words[2]);
		} else if (words.length == 2 && words[0].equals("unbind")) {
			request.setType(Packets.Request.RequestType.UNBIND).putProperties("qq", words[1]);
		} else {
			System.out.println("Type \"bind <qq> <code>\" or \"unbind <qq>\"");
			return;
		}
		if (plugin == null) {
			System.out.println("The plug-in is not connected");
			return;
		}
		plugin.writeAndFlush(request.build());
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		plugin = ctx.channel();
		System.out.println("The plug-in connected");
		plugin.writeAndFlush(Packets.Request.newBuilder()
				.setType(Packets.Request.RequestType.CONNECTED)
				.setRequestID(lastRequestID.incrementAndGet())
				.build());
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Packets.Response msg) {
		System.out.println(msg.getType() + " #" + msg.getRequestID() + " " + msg.getPropertiesMap());
		responses.add(msg);
	}
}
