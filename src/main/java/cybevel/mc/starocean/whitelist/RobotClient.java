/*
 * Keeps a connection to a robot service over a Unix domain socket and answers its requests to bind
 * or unbind `qq` numbers to player accounts. start() hands the blocking start0() to a
 * single-thread executor, which connects, waits until the channel closes and then returns. A
 * failed connect or a closed channel clears started and queues a start() delayed by 30 seconds on
 * the reconnect executor, skipped while the restarting flag marks one as already running. Decoded
 * requests reach channelRead0 on the event loop thread, which reads and writes WhiteList's storage
 * and its map of pending codes.
 */
package cybevel.mc.starocean.whitelist;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollDomainSocketChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.kqueue.KQueueDomainSocketChannel;
import io.netty.channel.kqueue.KQueueEventLoopGroup;
import io.netty.channel.unix.DomainSocketAddress;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import cybevel.mc.libs.netty.handler.codec.protobuf.ProtobufDecoder;
import cybevel.mc.libs.netty.handler.codec.protobuf.ProtobufEncoder;
import cybevel.mc.libs.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import cybevel.mc.libs.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import cybevel.mirai.robot.Packets;

/**
 * Sharable is required because this one instance is added to the pipeline of every new channel
 * created on reconnect, and Netty refuses to add a non-sharable handler more than once.
 */
@ChannelHandler.Sharable
public class RobotClient extends SimpleChannelInboundHandler<Packets.Request> {
    private final WhiteList module;
    private final String socketPath;
    /**
     * Set by start() and cleared on a failed connect or a disconnect; start() returns at once
     * while it is true, so repeated calls do not queue parallel connection attempts.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * True while a reconnect task is sleeping or calling start(), so the error path and
     * channelInactive do not queue a second delayed restart.
     */
    private final AtomicBoolean restarting = new AtomicBoolean(false);

    private final ExecutorService reconnectService = Executors.newSingleThreadExecutor();
    /**
     * Single thread, so a start0 queued by a reconnect runs only after the previous start0 has
     * returned from waiting on the close future.
     */
    private final ExecutorService clientService = Executors.newSingleThreadExecutor();
    /**
     * Set once the connect succeeds; stop() uses it to close the live connection.
     */
    private Channel channel;

    public RobotClient(WhiteList module, String socketPath) {
        this.module = module;
        this.socketPath = socketPath;
    }

    public void start() {
        if (started.get()) {
            return;
        }

        started.set(true);
        // start0 blocks for the whole life of the connection, so it runs on clientService rather
        // than on the caller's thread.
        clientService.execute(this::start0);
    }

    private void start0() {
        EventLoopGroup workerGroup = null;
        try {
            // The event loop group and the channel class must come from the same transport: epoll
            // where it is available, KQueue otherwise.
            boolean epoll = Epoll.isAvailable();
            workerGroup = epoll ? new EpollEventLoopGroup() : new KQueueEventLoopGroup();

            Bootstrap bootstrap = new Bootstrap();
            bootstrap
                    .group(workerGroup)
                    .channel(epoll ? EpollDomainSocketChannel.class : KQueueDomainSocketChannel.class)
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel ch) {
                            ChannelPipeline pipeline = ch.pipeline();
                            // Inbound bytes pass frame_decoder, which splits frames on the varint
                            // length prefix, then decoder, which parses each frame as a Request.
                            // Outbound Responses pass encoder and then frame_prepender, because
                            // outbound handlers run from the tail of the pipeline.
                            pipeline.addLast("frame_decoder", new ProtobufVarint32FrameDecoder());
                            pipeline.addLast("decoder", new ProtobufDecoder(Packets.Request.getDefaultInstance()));
                            pipeline.addLast("frame_prepender", new ProtobufVarint32LengthFieldPrepender());
                            pipeline.addLast("encoder", new ProtobufEncoder());
                            pipeline.addLast("my_handler", RobotClient.this);
                        }
                    });

            ChannelFuture future = bootstrap.connect(new DomainSocketAddress(socketPath));
            // Blocks until connected; a failed connect is rethrown here and handled by the catch
            // block below.
            future.syncUninterruptibly();

            channel = future.channel();

            module.logger().info("Connected to Mirai socket server");

            // Parks this executor thread until the channel closes; the reconnect after a normal
            // close is queued by channelInactive, not here.
            future.channel().closeFuture().syncUninterruptibly();
            // Each attempt builds its own group, so it is shut down here to release its threads
            // before the next attempt makes a new one.
            workerGroup.shutdownGracefully();

            module.logger().info("Disconnected from Mirai socket server, will reconnect to server");
        } catch (Exception e) {
            module.logger().error("Error occurred while connecting to Mirai socket", e);
            if (workerGroup != null) {
                workerGroup.shutdownGracefully();
            }
            // allow the scheduled reconnect to actually start a new attempt
            started.set(false);

            if (!restarting.get()) {
                reconnectService.execute(() -> {
                    try {
                        restarting.set(true);
                        // The delay runs on reconnectService so that clientService is free;
                        // start() then queues a fresh start0 there.
                        Thread.sleep(30 * 1000);

                        start();

                        restarting.set(false);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                });
            }
        }
    }

    public void stop() {
        // shutdownNow interrupts a reconnect task that is sleeping out its delay; that task prints
        // the InterruptedException and never calls start().
        if (channel != null && channel.isOpen()) {
            channel.close();
        }

        clientService.shutdownNow();
        reconnectService.shutdownNow();
    }

    /**
     * Nothing is sent on activation; the client only replies once the server sends a CONNECTED
     * request.
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Clearing started lets the delayed start() open a new connection; otherwise that call
        // would return immediately.
        started.set(false);

        if (!restarting.get()) {
            reconnectService.execute(() -> {
                try {
                    restarting.set(true);
                    Thread.sleep(30 * 1000);

                    start();

                    restarting.set(false);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packets.Request msg) throws Exception {
        // A missing property makes getPropertiesOrThrow throw, and a non-numeric one makes the
        // parse call throw NumberFormatException; either way the exception leaves the handler and
        // no response is written. Other request types are ignored.
        switch (msg.getType()) {
            // This reply answers no request, hence request ID -1; it asks the server to enable the
            // BIND feature, sent as the enum's number in string form.
            case CONNECTED -> ctx.channel().writeAndFlush(Packets.Response.newBuilder()
                    .setType(Packets.Response.ResponseType.ENABLE_FEATURE)
                    .setRequestID(-1)
                    .putProperties("feat", String.valueOf(Packets.Features.BIND.getNumber()))
                    .build());

            case BIND -> {
                var qq = Long.parseLong(msg.getPropertiesOrThrow("qq"));
                // One `qq` may hold only one binding, so an existing row is rejected with an error
                // before the code is even looked up.
                if (module.storage.existsQQ(qq)) {
                    ctx.channel().writeAndFlush(Packets.Response.newBuilder()
                            .setType(Packets.Response.ResponseType.ERROR)
                            .setRequestID(msg.getRequestID())
                            .putProperties("message", "你已经绑定过了...")
                            .build());

                    return;
                }

                var id = Integer.parseInt(msg.getPropertiesOrThrow("id"));
                // id is the code shown to the player at login; it maps to a pending entry only
                // until it is consumed here or aged out by WhiteList's timer.
                var player = module.getByCode(id);

                if (player == null) {
                    ctx.channel().writeAndFlush(Packets.Response.newBuilder()
                            .setType(Packets.Response.ResponseType.ERROR)
                            .setRequestID(msg.getRequestID())
                            .putProperties("message", "随机码无效...")
                            .build());

                    return;
                }

                // The undashed UUID is stored, the same form WhiteList.onLogin checks with
                // existsUUID, so the player's next login is admitted.
                module.storage.addEntry(player.profile.getName(), player.profile.getUndashedId(), qq);

                ctx.channel().writeAndFlush(Packets.Response.newBuilder()
                        .setType(Packets.Response.ResponseType.DONE)
                        .setRequestID(msg.getRequestID())
                        .putProperties("message", " 玩家" + player.profile.getName() + "成功绑定!")
                        .build());

                // Removing the code after the row is written makes each code single use.
                module.playerMap.remove(id);
            }
            case UNBIND -> {
                var qq = Long.parseLong(msg.getPropertiesOrThrow("qq"));
                // Deletes every row for that `qq`; a `qq` with no binding still gets DONE.
                module.storage.removeByQQ(qq);

                ctx.channel().writeAndFlush(Packets.Response.newBuilder()
                        .setType(Packets.Response.ResponseType.DONE)
                        .setRequestID(msg.getRequestID())
                        .build());
            }
            default -> {
            }
        }
    }
}
