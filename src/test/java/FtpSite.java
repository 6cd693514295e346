/*
 * Starts one embedded Apache FtpServer per JVM on a loopback port chosen by the system, for the
 * FTP tests. start publishes the server's home folder and port in static fields, which callers
 * read after start returns. Because start is synchronized and returns at once once home is set,
 * every test class can call it.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * An Apache FtpServer on a free loopback port, with the user "shopper" whose home is a temporary folder.
 * It drops the connection, with no reply, when asked for a file whose name starts with "Dropped".
 */
final class FtpSite {
  static final String USER = "shopper";
  static final String PASSWORD = "secret";
  static File home;
  static int port;

  static synchronized void start() throws Exception {
    // A set home marks the server as already started.
    if (home != null) return;
    home = Files.createTempDirectory("ftphome").toFile();
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    // Port 0 lets the system choose; the real port is read back once the server has started.
    listener.setPort(0);
    factory.addListener("default", listener.createListener());
    BaseUser user = new BaseUser();
    user.setName(USER);
    user.setPassword(PASSWORD);
    user.setHomeDirectory(home.getPath());
    // WritePermission allows uploads, which saving a list needs.
    user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
    factory.getUserManager().save(user);
    factory.setFtplets(Collections.<String, Ftplet>singletonMap("drop", new DefaultFtplet() {
      public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) {
        // Any other name gives DEFAULT, so the download goes ahead normally.
        return request.getArgument().startsWith("Dropped") ? FtpletResult.DISCONNECT : FtpletResult.DEFAULT;
      }
    }));
    FtpServer server = factory.createServer();
    server.start();
    // The listener is bound only after start, and the cast to DefaultFtpServer exposes it by its
    // name "default".
    port = ((DefaultFtpServer) server).getListener("default").getPort();
  }
}
