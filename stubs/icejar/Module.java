// Stand-in for the icejar module loader's Module: the class a module extends, whose setup the loader calls.
package icejar;

import Murmur.MetaPrx;
import Murmur.ServerPrx;

import com.zeroc.Ice.ObjectAdapter;

import java.util.Map;
import java.util.Optional;

public abstract class Module {
	public abstract void setup(Map<String, Object> config, MetaPrx meta, ObjectAdapter adapter, Optional<ServerPrx> server) throws Exception;
}
