import Murmur.MetaPrx;
import Murmur.ServerCallbackPrx;
import Murmur.ServerPrx;
import Murmur.TextMessage;
import Murmur.User;

import com.zeroc.Ice.Current;
import com.zeroc.Ice.ObjectAdapter;

import icejar.DefaultServerCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Module extends icejar.Module {

	//Grabs URLs of the form <a [...] href="(prefix)(url)" [...]>[...]</a>
	private static final String URL_REGEX_TEMPLATE = "<a [^<>]*href=\"%s([^\\s<>\"]+)\"[^<>]*>(.+?)<\\/a>";
	/**
	 * A configured prefix starting with this is used as a raw regex; any other prefix is quoted
	 * and matched literally.
	 */
	private static final String REGEX_PREFIX = "REGEX ";

	private class GeminiCallback implements DefaultServerCallback {
		private String proxyURL = "https://portal.mozz.us/gemini/";
		private String messagePrefix = "HTTP mirrors of gemini URLs:";
		private Pattern geminiPattern = Pattern.compile(String.format(URL_REGEX_TEMPLATE, Pattern.quote("gemini://")));
		private ServerPrx server;

		public GeminiCallback(ServerPrx server) {
			this.server = server;
		}

		public void userTextMessage(User user, TextMessage message, Current __current) {
			Matcher matcher = geminiPattern.matcher(message.text);
			// find(0) only tests for a first match; reset rewinds so the loop below also emits
			// that first match instead of starting after it.
			if (matcher.find(0)) {
				matcher.reset();
				StringBuilder sb = new StringBuilder();
				sb.append(messagePrefix);
				sb.append("<ul>");
				while(matcher.find()) {
					sb.append("<li>");
					sb.append("<a href=\"");
					sb.append(proxyURL);
					sb.append(matcher.group(1));
					sb.append("\">");
					sb.append(matcher.group(2));
					sb.append("</a>");
					sb.append("</li>");
				}
				sb.append("</ul>");
				sb.append("<h1 style=\"font-size: small;\"></h1>");
				try {
					// This goes to the sender's current channel, not the message's targets, and
					// not to subchannels.
					server.sendMessageChannel(user.channel, false, sb.toString());
				} catch (Exception e) {
					System.err.println(e);
				}
			}
		}
	}

	private class URLRewriteCallback implements DefaultServerCallback {

		private ServerPrx server;
		private URLRewriteData[] rewrites;

		private URLRewriteCallback(ServerPrx server, URLRewriteData[] rewrites) {
			this.server = server;
			this.rewrites = rewrites;
		}

		public void userTextMessage(User from, TextMessage message, Current __current) {
			StringBuilder messageBuilder = new StringBuilder();
			messageBuilder.append("<br/>");
			boolean matchedAny = false;
			for(URLRewriteData rewrite : rewrites) {
				StringBuilder rewriteBuilder = new StringBuilder();
				// Each service's section is kept only if one of its patterns matched, so services
				// with no hits add nothing.
				boolean matchedThis = false;
				rewriteBuilder.append("<b>");
				rewriteBuilder.append(rewrite.messagePrefix);
				rewriteBuilder.append("</b>");
				rewriteBuilder.append("<ul>");
				for(Pattern source : rewrite.patterns) {
					Matcher matcher = source.matcher(message.text);
					if (matcher.find(0)) {
						matcher.reset();
						matchedThis = true;
						matchedAny = true;
						while(matcher.find()) {
							rewriteBuilder.append("<li>");
							// Group indices count from the end because a REGEX prefix may add
							// groups: for "(a|b)://" groupCount is 3, so group 3 is the text and
							// group 2 the URL remainder.
							rewriteBuilder.append(matcher.group(matcher.groupCount()));
							rewriteBuilder.append(": ");
							for(int i = 0; i < rewrite.replacements.length; ++i) {
								rewriteBuilder.append("[<a href=\"");
								rewriteBuilder.append(rewrite.replacements[i]);
								rewriteBuilder.append(matcher.group(matcher.groupCount() - 1));
								rewriteBuilder.append("\">");
								// Mirror links are labelled by their index in the replacements
								// array, 0 to n-1.
								rewriteBuilder.append(i);
								rewriteBuilder.append("</a>] ");
							}
							rewriteBuilder.append("</li>");
						}
					}
				}
				rewriteBuilder.append("</ul>");
				if (matchedThis)
					messageBuilder.append(rewriteBuilder);
			}
			messageBuilder.append("<h1 style=\"font-size: small;\"></h1>");

			if (matchedAny) {
				try {
					String rewrittenLinksMessage = messageBuilder.toString();
					for(int session : message.sessions) {
						server.sendMessage(session, rewrittenLinksMessage);
					}
					for(int channel : message.channels) {
						server.sendMessageChannel(channel, false, rewrittenLinksMessage);
					}
					// Tree targets are sent with the tree flag set, reaching subchannels as well.
					for(int channel : message.trees) {
						server.sendMessageChannel(channel, true, rewrittenLinksMessage);
					}
				} catch (Exception e) {
					System.err.println(e);
				}
			}
		}
	}

	private record URLRewriteData(Pattern[] patterns, String[] replacements, String messagePrefix){}

	public void setup(Map<String, Object> config, MetaPrx meta, ObjectAdapter adapter, Optional<ServerPrx> server) throws Exception {
		List<URLRewriteData> rewrites = new ArrayList<>(
				List.class.cast(config.get("services")).size()
		);

		// For each service name X, the keys X_prefixes, X_replacements and X_message are read;
		// every one must be present.
		for(Object service_o : List.class.cast(config.get("services"))) {
			String service = service_o.toString();

			List<Pattern> patterns = new ArrayList<>();
			for(Object prefix_o : List.class.cast(config.get(service + "_prefixes"))) {
				String prefix = prefix_o.toString();
				if (prefix.startsWith(REGEX_PREFIX)) {
					prefix = prefix.substring(REGEX_PREFIX.length());
				} else {
					prefix = Pattern.quote(prefix);
				}
				patterns.add(Pattern.compile(String.format(URL_REGEX_TEMPLATE, prefix)));
			}

			List<String> replacements = new ArrayList<>();
			for(Object replacement_o : List.class.cast(config.get(service + "_replacements"))) {
				replacements.add(replacement_o.toString());
			}

			String message = config.get(service + "_message").toString();

			rewrites.add(new URLRewriteData(
				patterns.toArray(new Pattern[0]),
				replacements.toArray(new String[0]),
				message
			));
		}

		ServerCallbackPrx callback = ServerCallbackPrx.uncheckedCast(adapter.addWithUUID(new URLRewriteCallback(server.get(), rewrites.toArray(new URLRewriteData[0]))));
		server.get().addCallback(callback);
		// Both callbacks are registered, so each message is checked by both and may get two
		// separate replies.
		server.get().addCallback(ServerCallbackPrx.uncheckedCast(adapter.addWithUUID(new GeminiCallback(server.get()))));
	}
}
