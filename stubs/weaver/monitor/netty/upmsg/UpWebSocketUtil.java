/*
 * Stand-in for the host program's progress-message class, which MongodbInit.sendMessage looks up
 * by this name. The host is not part of this library; this one prints each message on standard
 * output, one line a call. Not the project's code.
 */
package weaver.monitor.netty.upmsg;

public class UpWebSocketUtil {

    public void sendMongodbExecMsg(String msg, String targetPage, Object wsMsgBody) {
        System.out.println("[" + targetPage + "] " + msg);
    }
}
