package com.telrevia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Test web server on 127.0.0.1 ports 80 and 443 that stands for the outside hosts a job reads.
 * A request for http(s)://HOST/PATH is answered with the file ROOT/HOST/PATH (ROOT/HOST/PATH/index.html
 * for a folder), with the Content-Type its name's extension gives; anything missing gives 404. Jobs are run with runJob, in a JVM whose hosts file
 * sends the given host names (and this machine's own name) to 127.0.0.1 and that trusts the
 * server's self-signed certificate.
 */
public class LocalWeb implements AutoCloseable
{
  public final File root;
  private final File keystore;
  private final List<String> hosts;
  private HttpServer http;
  private HttpsServer https;
  /** Set: runJob runs the job under this host name (unshare --uts, as root); name it in the constructor too. */
  public String hostName;
  /** Environment variables runJob sets for the job. */
  public final Map<String, String> env = new HashMap<>();

  public LocalWeb(String... hostNames) throws Exception
  {
    root = Files.createTempDirectory("localweb").toFile();
    hosts = List.of(hostNames);
    keystore = new File(root, "keystore.p12");
    StringBuilder san = new StringBuilder("SAN=dns:localhost");
    for (String h : hostNames)
      san.append(",dns:").append(h);
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
        "-alias", "web", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore",
        keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit", "-ext", san.toString())
        .redirectErrorStream(true).start();
    p.getInputStream().readAllBytes();
    p.waitFor();
    http = bind(false);
    https = (HttpsServer) bind(true);
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new FileInputStream(keystore), "changeit".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "changeit".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    https.setHttpsConfigurator(new HttpsConfigurator(ctx));
    for (HttpServer s : new HttpServer[] {http, https})
    {
      s.createContext("/", this::serve);
      s.start();
    }
  }

  /** Binds its port, waiting while another test run holds it. */
  private HttpServer bind(boolean secure) throws Exception
  {
    InetSocketAddress addr = new InetSocketAddress("127.0.0.1", secure ? 443 : 80);
    for (int i = 0;; i++)
    {
      try
      {
        return secure ? HttpsServer.create(addr, 0) : HttpServer.create(addr, 0);
      } catch (java.net.BindException e)
      {
        if (i > 240)
          throw e;
        Thread.sleep(500);
      }
    }
  }

  private void serve(HttpExchange ex) throws IOException
  {
    String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
    File f = new File(new File(root, host), ex.getRequestURI().getPath());
    if (f.isDirectory())
      f = new File(f, "index.html");
    if (!f.isFile())
    {
      ex.sendResponseHeaders(404, -1);
      ex.close();
      return;
    }
    byte[] body = Files.readAllBytes(f.toPath());
    String type = java.net.URLConnection.guessContentTypeFromName(f.getName());
    if (type != null)
      ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(200, body.length);
    OutputStream out = ex.getResponseBody();
    out.write(body);
    out.close();
  }

  /** Writes the file served as http(s)://host/path. */
  public File put(String host, String path, byte[] content) throws IOException
  {
    File f = new File(new File(root, host), path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), content);
    return f;
  }

  public File put(String host, String path, String content) throws IOException
  {
    return put(host, path, content.getBytes());
  }

  /**
   * Runs java CLASS ARGS as its user would, with the test run's class path and database setting,
   * the hosts file and the trust store; returns stdout and stderr together.
   */
  public String runJob(String mainClass, String... args) throws Exception
  {
    File hostsFile = new File(root, "hosts");
    StringBuilder sb = new StringBuilder("127.0.0.1 localhost " + java.net.InetAddress.getLocalHost().getHostName() + "\n");
    for (String h : hosts)
      sb.append("127.0.0.1 ").append(h).append("\n");
    Files.writeString(hostsFile.toPath(), sb.toString());
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-Djdk.net.hosts.file=" + hostsFile, "-Djavax.net.ssl.trustStore=" + keystore,
        "-Djavax.net.ssl.trustStorePassword=changeit", "-Djavax.net.ssl.trustStoreType=PKCS12",
        "-D" + DBInst.DB_URL_PROPERTY + "=" + DBInst.dbURL(null), "-cp", System.getProperty("java.class.path"), mainClass));
    cmd.addAll(List.of(args));
    if (hostName != null)
      cmd.addAll(0, List.of("unshare", "--uts", "sh", "-c", "hostname " + hostName + "; exec \"$@\"", "sh"));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    pb.environment().putAll(env);
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }

  @Override
  public void close()
  {
    http.stop(0);
    https.stop(0);
  }
}
