/*
 * Checks ScriptRunner's entry point and its fetchFile method. Because main calls System.exit,
 * runMain starts it in a child JVM on the current classpath through ProcessRunner.exec. The exec
 * call uses a chosen working directory, so relative script names resolve there. fetchFile is
 * tested against a loopback HTTP server and against local paths and file URIs. A remote script is
 * saved into the given folder with execute permission, while a local file is returned where it
 * already is.
 */
package com.amazon.elasticmapreduce.scriptrunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class ScriptRunnerTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * The script echoes its first two arguments and exits with 3, which differs from 0 and from the
   * usage status of 255, so a test can confirm that main passed the arguments on and exited with
   * the script's status.
   */
  private static final byte[] SCRIPT = "#!/bin/sh\necho \"ran $1 $2\"\nexit 3\n".getBytes(StandardCharsets.UTF_8);

  /** Runs ScriptRunner.main in a child JVM, since it calls System.exit. */
  private static int runMain(File dir, OutputStream out, OutputStream err, String... args) throws Exception
  {
    // The first four slots hold the java binary, "-cp", the classpath and the main class name, and
    // the caller's args are copied in after them.
    String[] cmd = new String[4 + args.length];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = ScriptRunner.class.getName();
    System.arraycopy(args, 0, cmd, 4, args.length);
    return ProcessRunner.exec(cmd, out, err, dir);
  }

  @Test
  public void testMainRunsLocalScriptAndExitsWithItsStatus() throws Exception
  {
    File script = temp.newFile("run.sh");
    Files.write(script.toPath(), SCRIPT);
    // The assertion stops the test early if the file system refuses to set the executable bit.
    assertTrue(script.setExecutable(true));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    assertEquals(3, runMain(temp.getRoot(), out, err, "run.sh", "a", "b"));
    assertEquals("ran a b\n", out.toString("UTF-8"));
    // The full stderr is passed as the assertion message, so a failure shows everything the child
    // printed.
    assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("Command exiting with ret '3'"));
  }

  @Test
  public void testMainWithoutArgumentPrintsUsage() throws Exception
  {
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // With no script argument, main exits with 255 and writes only the usage line to stderr.
    assertEquals(255, runMain(temp.getRoot(), null, err));
    assertEquals("Usage: ScriptRunner script-uri [args]\n", err.toString("UTF-8"));
  }

  @Test
  public void testFetchFileDownloadsRemoteScript() throws Exception
  {
    // Port 0 lets the operating system choose a free port, and the URI below reads that port back
    // from getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/scripts/run.sh", exchange -> {
      // Sending the exact body length gives the client a fixed-length response, so the whole
      // script arrives before the exchange closes.
      exchange.sendResponseHeaders(200, SCRIPT.length);
      exchange.getResponseBody().write(SCRIPT);
      exchange.close();
    });
    server.start();
    try
    {
      File dir = temp.newFolder();
      String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/scripts/run.sh";
      File fetched = ScriptRunner.fetchFile(uri, dir);
      // The saved file is named after the URI's last path segment, run.sh, inside the target
      // folder.
      assertEquals(new File(dir, "run.sh"), fetched);
      assertArrayEquals(SCRIPT, Files.readAllBytes(fetched.toPath()));
      assertTrue(fetched.canExecute());
      Set<PosixFilePermission> perms = Files.getPosixFilePermissions(fetched.toPath());
      // The downloaded file must be executable but must not be writable by group or others.
      assertFalse(perms.toString(), perms.contains(PosixFilePermission.GROUP_WRITE));
      assertFalse(perms.toString(), perms.contains(PosixFilePermission.OTHERS_WRITE));
    }
    finally
    {
      // stop(0) runs in finally, so the port is released without delay even when an assertion
      // fails.
      server.stop(0);
    }
  }

  @Test
  public void testFetchFileUsesLocalFileInPlace() throws Exception
  {
    File script = temp.newFile("local.sh");
    File elsewhere = temp.newFolder();
    // A plain path and a file URI both return the original file, and the empty listing of
    // elsewhere shows that nothing was copied.
    assertEquals(script, ScriptRunner.fetchFile(script.getPath(), elsewhere));
    assertEquals(script, ScriptRunner.fetchFile(script.toURI().toString(), elsewhere));
    assertEquals(0, elsewhere.list().length);
    try
    {
      // A local path that does not exist throws with this exact message instead of being fetched.
      ScriptRunner.fetchFile(temp.getRoot() + "/missing.sh", elsewhere);
      fail("expected RuntimeException");
    }
    catch (RuntimeException expected)
    {
      assertEquals("Local file does not exist.", expected.getMessage());
    }
  }
}
