/*
 * Checks that ProcessRunner.exec returns the child's exit status and routes its stdout and stderr
 * to streams or files, kept apart or merged. It also checks that exec honours a working directory
 * and throws a RuntimeException when the command cannot start. Each test gets fresh folders and
 * files from the TemporaryFolder rule.
 */
package com.amazon.elasticmapreduce.scriptrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessRunnerTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * The shell prints "out" to stdout and "err" to stderr, then exits with 5, so each test can tell
   * which sink got which line and whether the status came back.
   */
  private static final String[] OUT_AND_ERR = { "sh", "-c", "echo out; echo err >&2; exit 5" };

  private static String read(File file) throws Exception
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void testExecToStreamsKeepsThemApartInWorkingDirectory() throws Exception
  {
    File dir = temp.newFolder();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    String[] cmd = { "sh", "-c", "pwd; echo err >&2; exit 5" };
    assertEquals(5, ProcessRunner.exec(cmd, out, err, dir));
    // The working directory is shown by pwd's output, which is compared with the folder's
    // canonical path plus a newline.
    assertEquals(dir.getCanonicalPath() + "\n", out.toString("UTF-8"));
    assertEquals("err\n", err.toString("UTF-8"));
  }

  @Test
  public void testExecWithNullSinks() throws Exception
  {
    // A null stderr sink merges stderr into stdout.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertEquals(5, ProcessRunner.exec(OUT_AND_ERR, out, null, null));
    // The order "out" then "err" follows from the two echo commands running one after the other in
    // a single shell.
    assertEquals("out\nerr\n", out.toString("UTF-8"));

    // With both sinks null the output is dropped and the exit code still returned.
    assertEquals(5, ProcessRunner.exec(OUT_AND_ERR, (OutputStream)null, null, null));
  }

  @Test
  public void testExecCommandThatCannotStartThrows() throws Exception
  {
    try
    {
      // Nothing is ever created at this path inside the temporary root, so the process cannot
      // start.
      ProcessRunner.exec(new String[] { temp.getRoot() + "/missing" }, new ByteArrayOutputStream(), null, null);
      fail("expected RuntimeException");
    }
    catch (RuntimeException expected)
    {
    }
  }

  @Test
  public void testExecToFiles() throws Exception
  {
    File out = temp.newFile();
    File err = temp.newFile();
    // The stdout file is filled first with longer text, so the assertion below proves that exec
    // replaces the content instead of appending to it or leaving a tail.
    Files.write(out.toPath(), "old content, longer than the new\n".getBytes(StandardCharsets.UTF_8));
    assertEquals(5, ProcessRunner.exec(OUT_AND_ERR, out, err, null));
    assertEquals("out\n", read(out));
    assertEquals("err\n", read(err));

    // A null stderr file merges stderr into the stdout file.
    File merged = temp.newFile();
    assertEquals(5, ProcessRunner.exec(OUT_AND_ERR, merged, null, null));
    assertEquals("out\nerr\n", read(merged));
  }
}
