package cybevel.mc.starocean.whitelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.proxy.Velocity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cybevel.mirai.robot.Packets;
import cybevel.mirai.robot.RobotServer;

public class RobotLinkTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final RobotServer robot = new RobotServer();

	private String next() throws InterruptedException {
		// Waits up to ten seconds for the next response and renders it as type, request id and
		// properties so a whole reply compares as one string.
		Packets.Response response = robot.responses.poll(10, TimeUnit.SECONDS);
		return response.getType() + " #" + response.getRequestID() + " " + response.getPropertiesMap();
	}

	@Test
	public void theRobotBindsAndUnbindsPlayers() throws Exception {
		Path data = folder.getRoot().toPath();
		robot.listen(data + "/robot.sock");
		// Written before start so loadConfig finds it and the module uses this socket instead of
		// the default path.
		Files.writeString(data.resolve("whitelist.conf"), "mirai-socket-path = \"" + data + "/robot.sock\"");
		ProxyServer server = new ProxyServer();
		LoginGateTest.start(server, data, LoginGateTest.DATABASE);
		// Request id -1 marks a message the plugin sends on its own rather than as an answer.
		assertEquals("ENABLE_FEATURE #-1 {feat=" + Packets.Features.BIND.getNumber() + "}", next());

		String code = LoginGateTest.code(Velocity.login(server, "Steve"));
		robot.send("bind 10001 " + code);
		// Ids count from 1 on the robot, and CONNECTED took #1 when the plugin connected, so this
		// first bind is #2.
		assertEquals("DONE #2 {message= 玩家Steve成功绑定!}", next());
		assertEquals("Steve joined", Velocity.login(server, "Steve"));

		robot.send("bind 10001 " + LoginGateTest.code(Velocity.login(server, "Alex")));
		// QQ 10001 already holds Steve, so binding it to Alex's code is refused.
		assertEquals("ERROR #3 {message=你已经绑定过了...}", next());
		robot.send("bind 10002 " + code);
		// Steve's code was used up by the first bind, so it is no longer valid for another QQ
		// number.
		assertEquals("ERROR #4 {message=随机码无效...}", next());

		robot.send("unbind 10001");
		assertEquals("DONE #5 {}", next());
		assertTrue(Velocity.login(server, "Steve").startsWith("Steve was refused"));

		// Shutting the plugin down first disables the module and closes the connection before the
		// robot's event loop stops.
		server.getEventManager().fire(new ProxyShutdownEvent());
		robot.close();
	}
}
