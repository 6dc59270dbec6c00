/*
 * Tests the module by handing its setup a dynamic proxy in place of a Murmur server, then posting
 * text through the callbacks it registers and comparing the recorded outgoing calls with the
 * expected HTML replies. The proxy keeps each callback passed to addCallback and logs every other
 * call as its method name plus its arguments. setup must run before post, because post reaches
 * only callbacks already registered.
 */
import static org.junit.Assert.assertEquals;

import Murmur.ServerCallbackPrx;
import Murmur.ServerPrx;
import Murmur.TextMessage;
import Murmur.User;

import com.moandjiezana.toml.Toml;
import com.zeroc.Ice.Communicator;
import com.zeroc.Ice.ObjectAdapter;
import com.zeroc.Ice.Util;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ModuleTest {
	private Communicator communicator = Util.initialize();
	private List<ServerCallbackPrx> callbacks = new ArrayList<>();
	private List<String> sent = new ArrayList<>();

	@Before
	public void setup() throws Exception {
		ObjectAdapter adapter = communicator.createObjectAdapterWithEndpoints("Test", "tcp -h 127.0.0.1");
		adapter.activate();
		// The handler returns null for every call, so the module's calls are only recorded and
		// never answered.
		ServerPrx server = (ServerPrx) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServerPrx.class}, (proxy, method, args) -> {
			if (method.getName().equals("addCallback"))
				callbacks.add((ServerCallbackPrx) args[0]);
			else
				sent.add(method.getName() + Arrays.toString(args));
			return null;
		});
		// Settings come from example.toml in the working directory, and meta is passed as null.
		new Module().setup(new Toml().read(new File("example.toml")).toMap(), null, adapter, Optional.of(server));
	}

	@After
	public void destroy() {
		communicator.destroy();
	}

	private void post(String text) {
		User user = new User();
		// Channel 5 is the sender's own channel, where the gemini test expects its reply.
		user.channel = 5;
		// Session 1, channel 2 and tree 3 come back in the link-rewrite test as a direct reply, a
		// channel reply and a recursive channel reply.
		TextMessage message = new TextMessage(new int[] {1}, new int[] {2}, new int[] {3}, text);
		for(ServerCallbackPrx callback : callbacks) {
			callback.userTextMessage(user, message);
		}
	}

	@Test
	public void rewritesLinksToEachTarget() {
		post("<a href=\"https://youtube.com/watch?v=x\">video</a> <a href=\"https://twitter.com/a/status/1\">post</a>");
		String answer = "<br/><b>YouTube alternatives:</b><ul><li>video: [<a href=\"https://yewtu.be/watch?v=x\">0</a>] [<a href=\"https://inv.nadeko.net/watch?v=x\">1</a>] </li></ul>"
			+ "<b>Twitter alternatives:</b><ul><li>post: [<a href=\"https://nitter.net/a/status/1\">0</a>] [<a href=\"https://xcancel.com/a/status/1\">1</a>] </li></ul>"
			+ "<h1 style=\"font-size: small;\"></h1>";
		assertEquals(List.of("sendMessage[1, " + answer + "]", "sendMessageChannel[2, false, " + answer + "]", "sendMessageChannel[3, true, " + answer + "]"), sent);
	}

	@Test
	public void answersNothingWithoutMatchingLink() {
		// Neither the unlisted host nor the bare link outside an anchor should produce any reply.
		post("<a href=\"https://example.com/watch?v=x\">video</a> https://twitter.com/a");
		assertEquals(List.of(), sent);
	}

	@Test
	public void mirrorsGeminiLinksInSendersChannel() {
		post("<a href=\"gemini://a.org/x\">A</a> and <a href=\"gemini://b.org/\">B</a>");
		assertEquals(List.of("sendMessageChannel[5, false, HTTP mirrors of gemini URLs:<ul><li><a href=\"https://portal.mozz.us/gemini/a.org/x\">A</a></li>"
			+ "<li><a href=\"https://portal.mozz.us/gemini/b.org/\">B</a></li></ul><h1 style=\"font-size: small;\"></h1>]"), sent);
	}
}
