// Stand-in for the icejar module loader's DefaultServerCallback: a Murmur ServerCallback that ignores each event a module does not override.
package icejar;

import Murmur.Channel;
import Murmur.ServerCallback;
import Murmur.User;

import com.zeroc.Ice.Current;

public interface DefaultServerCallback extends ServerCallback {
	default void userConnected(User state, Current current) {}
	default void userDisconnected(User state, Current current) {}
	default void userStateChanged(User state, Current current) {}
	default void channelCreated(Channel state, Current current) {}
	default void channelRemoved(Channel state, Current current) {}
	default void channelStateChanged(Channel state, Current current) {}
}
