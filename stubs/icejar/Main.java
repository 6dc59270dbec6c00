// Stand-in for the icejar module loader's start: reads the TOML settings named by the first argument,
// connects to Murmur's Meta and calls the module's setup for each booted virtual server.
package icejar;

import Murmur.MetaPrx;
import Murmur.ServerPrx;

import com.moandjiezana.toml.Toml;
import com.zeroc.Ice.Communicator;
import com.zeroc.Ice.ObjectAdapter;
import com.zeroc.Ice.Util;

import java.io.File;
import java.util.Map;
import java.util.Optional;

public class Main {
	public static void main(String[] args) throws Exception {
		Map<String, Object> config = new Toml().read(new File(args[0])).toMap();
		try (Communicator communicator = Util.initialize()) {
			MetaPrx meta = MetaPrx.checkedCast(communicator.stringToProxy(config.getOrDefault("meta", "Meta:tcp -h 127.0.0.1 -p 6502").toString()));
			ObjectAdapter adapter = communicator.createObjectAdapterWithEndpoints("Callbacks", "tcp -h 127.0.0.1");
			adapter.activate();
			Module module = (Module) Class.forName("Module").getConstructor().newInstance();
			for(ServerPrx server : meta.getBootedServers()) {
				module.setup(config, meta, adapter, Optional.of(server));
			}
			communicator.waitForShutdown();
		}
	}
}
