/*
 * Stand-in for the MongoDB server, which is not on these machines. The in-memory server of
 * mongo-java-server does all the database work; this class adds only the login that the project's
 * connection URL asks for (SCRAM-SHA-1 through saslStart and saslContinue) for one user and
 * password, and hands every other command on. Not the project's code.
 */
package stub;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.exception.NoSuchCommandException;
import io.netty.channel.Channel;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MongoStandIn extends MemoryBackend {

    private static final int ITERATIONS = 10000;

    private final String user;
    private final String password;
    private final SecureRandom random = new SecureRandom();
    private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();

    private record Conversation(String clientFirstBare, String serverFirst, String nonce, byte[] salt) {
    }

    public MongoStandIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Binds a new stand-in to host and port; port 0 takes a free one, read back with
     * getLocalAddress().
     */
    public static MongoServer start(String host, int port, String user, String password) {
        MongoServer server = new MongoServer(new MongoStandIn(user, password));
        server.bind(host, port);
        return server;
    }

    /** Arguments: host port user password. Serves until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        MongoServer server = start(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println("MongoDB stand-in listening on " + server.getLocalAddress() + ", user " + args[2]);
        Thread.currentThread().join();
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        if (command.equalsIgnoreCase("saslStart")) {
            return saslStart(channel, query);
        }
        if (command.equalsIgnoreCase("saslContinue")) {
            return saslContinue(channel, query);
        }
        try {
            return super.handleCommand(channel, databaseName, command, query);
        } catch (NoSuchCommandException e) {
            // MongoDB lets the admin database hold collections too; mongo-java-server does not.
            if (!"admin".equals(databaseName)) {
                throw e;
            }
            return resolveDatabase(databaseName).handleCommand(channel, command, query, this::resolveDatabase, oplog);
        }
    }

    @Override
    public void handleClose(Channel channel) {
        conversations.remove(channel);
        super.handleClose(channel);
    }

    private Document saslStart(Channel channel, Document query) {
        if (!"SCRAM-SHA-1".equals(query.get("mechanism"))) {
            throw new MongoServerError(2, "BadValue", "Unsupported mechanism " + query.get("mechanism"));
        }
        String clientFirst = payload(query);
        String clientFirstBare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
        String name = null;
        String clientNonce = null;
        for (String part : clientFirstBare.split(",")) {
            if (part.startsWith("n=")) {
                name = part.substring(2).replace("=2C", ",").replace("=3D", "=");
            } else if (part.startsWith("r=")) {
                clientNonce = part.substring(2);
            }
        }
        if (!user.equals(name) || clientNonce == null) {
            throw authenticationFailed();
        }
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        byte[] serverNonce = new byte[18];
        random.nextBytes(serverNonce);
        String nonce = clientNonce + Base64.getEncoder().encodeToString(serverNonce);
        String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
        conversations.put(channel, new Conversation(clientFirstBare, serverFirst, nonce, salt));
        return reply(false, serverFirst);
    }

    private Document saslContinue(Channel channel, Document query) {
        Conversation conversation = conversations.remove(channel);
        if (conversation == null) {
            throw authenticationFailed();
        }
        String clientFinal = payload(query);
        int proofAt = clientFinal.lastIndexOf(",p=");
        if (proofAt < 0 || !Arrays.asList(clientFinal.split(",")).contains("r=" + conversation.nonce())) {
            throw authenticationFailed();
        }
        try {
            String authMessage = conversation.clientFirstBare() + "," + conversation.serverFirst() + ","
                    + clientFinal.substring(0, proofAt);
            byte[] saltedPassword = saltedPassword(conversation.salt());
            byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(hmac(saltedPassword, "Client Key"));
            byte[] clientSignature = hmac(storedKey, authMessage);
            byte[] clientKey = Base64.getDecoder().decode(clientFinal.substring(proofAt + 3));
            if (clientKey.length != clientSignature.length) {
                throw authenticationFailed();
            }
            for (int i = 0; i < clientKey.length; i++) {
                clientKey[i] ^= clientSignature[i];
            }
            if (!MessageDigest.isEqual(storedKey, MessageDigest.getInstance("SHA-1").digest(clientKey))) {
                throw authenticationFailed();
            }
            byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
            return reply(true, "v=" + Base64.getEncoder().encodeToString(serverSignature));
        } catch (MongoServerError e) {
            throw e;
        } catch (Exception e) {
            throw authenticationFailed();
        }
    }

    /** SCRAM-SHA-1 as MongoDB runs it: the secret is hex(MD5(user + ":mongo:" + password)). */
    private byte[] saltedPassword(byte[] salt) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : md5) {
            hex.append(String.format("%02x", b));
        }
        PBEKeySpec spec = new PBEKeySpec(hex.toString().toCharArray(), salt, ITERATIONS, 160);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String payload(Document query) {
        Object payload = query.get("payload");
        byte[] data = payload instanceof BinData ? ((BinData) payload).getData() : (byte[]) payload;
        return new String(data, StandardCharsets.UTF_8);
    }

    private static Document reply(boolean done, String payload) {
        Document reply = new Document();
        reply.put("conversationId", 1);
        reply.put("done", done);
        reply.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
        reply.put("ok", 1.0);
        return reply;
    }

    private static MongoServerError authenticationFailed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }
}
