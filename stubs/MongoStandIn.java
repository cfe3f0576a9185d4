// Stand-in for the MongoDB server: mongo-java-server stores and queries; this adds the SCRAM-SHA-1 login.
import static java.nio.charset.StandardCharsets.UTF_8;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MongoStandIn extends MemoryBackend {

	// MongoDB's password digest, which SCRAM-SHA-1 takes as the password
	private final String passwordDigest;
	// per connection: the first two messages, or "" once the client's proof is accepted
	private final Map<Channel, String> conversations = new ConcurrentHashMap<>();

	public MongoStandIn(String user, String password) throws GeneralSecurityException {
		passwordDigest = HexFormat.of().formatHex(
				MessageDigest.getInstance("MD5").digest((user + ":mongo:" + password).getBytes(UTF_8)));
	}

	// args: port, user, password
	public static void main(String[] args) throws GeneralSecurityException {
		new MongoServer(new MongoStandIn(args[1], args[2])).bind("127.0.0.1", Integer.parseInt(args[0]));
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + args[0]);
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		if (!command.startsWith("sasl")) {
			return super.handleCommand(channel, databaseName, command, query);
		}
		String message = new String(((BinData) query.get("payload")).getData(), UTF_8);
		try {
			if (command.equals("saslStart")) {
				byte[] salt = new byte[16];
				new SecureRandom().nextBytes(salt);
				String clientFirst = message.substring(message.indexOf(",,") + 2); // past the gs2 header
				String serverFirst = "r=" + attribute(clientFirst, "r") + HexFormat.of().formatHex(salt)
						+ ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=10000";
				conversations.put(channel, clientFirst + "," + serverFirst);
				return reply(false, serverFirst);
			}
			String firstMessages = conversations.remove(channel);
			if ("".equals(firstMessages)) {
				return reply(true, "");
			}
			String authMessage = firstMessages + "," + message.substring(0, message.lastIndexOf(",p="));
			PBEKeySpec spec = new PBEKeySpec(passwordDigest.toCharArray(),
					Base64.getDecoder().decode(attribute(firstMessages, "s")), 10000, 160);
			byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			byte[] clientKey = hmac(saltedPassword, "Client Key");
			byte[] signature = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage);
			byte[] proof = Base64.getDecoder().decode(attribute(message, "p"));
			for (int i = 0; i < proof.length && i < signature.length; i++) {
				proof[i] ^= signature[i];
			}
			if (!MessageDigest.isEqual(proof, clientKey)) {
				return new Document("ok", 0.0).append("code", 18).append("errmsg", "Authentication failed.");
			}
			conversations.put(channel, "");
			return reply(false, "v=" + Base64.getEncoder().encodeToString(
					hmac(hmac(saltedPassword, "Server Key"), authMessage)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// the value of a SCRAM attribute, such as "s" in "r=nonce,s=salt,i=10000"
	private static String attribute(String message, String name) {
		return message.replaceAll("(.*,)?" + name + "=([^,]*).*", "$2");
	}

	private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(text.getBytes(UTF_8));
	}

	private static Document reply(boolean done, String payload) {
		return new Document("conversationId", 1).append("done", done)
				.append("payload", new BinData(payload.getBytes(UTF_8))).append("ok", 1);
	}
}
