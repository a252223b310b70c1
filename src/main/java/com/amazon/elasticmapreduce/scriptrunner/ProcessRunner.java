package com.amazon.elasticmapreduce.scriptrunner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs a child process to completion while two threads drain its stdout and stderr into
 * caller-supplied streams.
 */
public class ProcessRunner
{
  /**
   * This class implements a thread that pipes data from a source to a sink.
   */
  static class ShellPipe implements Runnable
  {
    /** Data source. */
    private InputStream source = null;

    /** Data sink. */
    private OutputStream sink = null;

    /** Exception thrown during run, if any */
    private volatile Exception pipeException = null;

    /**
     * @param source
     *          Data source
     * @param sink
     *          Data sink
     * @throws FileNotFoundException 
     */
    public ShellPipe (InputStream source, OutputStream sink) throws FileNotFoundException
    {
      this.source = source;
      this.sink = sink;
    }

    /**
     * Reads data from the source and writes it to the sink.
     */
    public void run ()
    {
      try
      {
        // One byte per read, so a lone newline can be detected and flushed at once.
        byte[] buffer = new byte[1];

        int numBytes = 0;
        while ((numBytes = source.read(buffer)) != -1)
        {
          // Checked only after a read returns, and clears the flag; a thread blocked in read()
          // does not see the interrupt here.
          if (Thread.interrupted())
            throw new InterruptedException();

          // With no sink the bytes are still read and dropped, so the child never blocks on a full
          // pipe.
          if (sink != null)
          {
            sink.write(buffer, 0, numBytes);
            // Flushing on each newline makes output appear line by line even through a buffered
            // sink.
            if (numBytes == 1 && buffer[0] == '\n')
            {
              sink.flush();
            }
          }
        }
      }
      catch (Exception x)
      {
        // Kept rather than thrown so exec() can rethrow it after joining this thread.
        pipeException = x;
      }
    }

    /**
     * Gets any exception thrown during the run() method
     * @return the exception, or null if no exception was thrown
     */
    public Exception getException()
    {
      return pipeException;
    }
  }

  /**
   * Starts a forked process using the supplied command line.
   * <p>
   * The process is started in the given working directory, if any.
   * Two threads are started to pipe data from the child's stdout and stderr to the supplied OutputStreams.  The
   * child's output streams are closed after the process completes; the supplied OutputStreams are not closed.
   *
   * @param cmdArray
   *          Command line
   * @param stdoutSink
   *          Stdout, or null to discard stdout
   * @param stderrSink
   *          Stderr, or null to merge stderr into stdout (or discard it if stdoutSink is also null)
   * @param workingDirectory
   *          Working directory for the process, or null to use the current one
   * @return exit value. Non-zero return value indicates failure.
   * @throws InterruptedException
   *           Process interrupted
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings("DE")
  public static int exec (String[] cmdArray, OutputStream stdoutSink, OutputStream stderrSink, File workingDirectory)
      throws InterruptedException
  {
    ProcessBuilder processBuilder = new ProcessBuilder(cmdArray);
    // Merging only happens when there is a stdout sink. When both sinks are null, both streams are
    // read and dropped.
    if (stdoutSink != null && stderrSink == null)
    {
      processBuilder.redirectErrorStream(true);
    }

    if (workingDirectory != null)
      processBuilder.directory(workingDirectory);

    int exitVal = 0;
    Process process = null;
    BufferedInputStream processInStream = null;
    BufferedInputStream processErrStream = null;
    Thread stdoutThread = null;
    Thread stderrThread = null;
    try
    {
      process = processBuilder.start();

      // create thread to pipe process's stdout to the supplied sink
      processInStream = new BufferedInputStream(process.getInputStream());
      ShellPipe stdoutPipe = new ShellPipe(processInStream, stdoutSink);
      stdoutThread = new Thread(stdoutPipe, "stdout");
      stdoutThread.start();

      // create thread to pipe process's stderr to the supplied sink
      processErrStream = new BufferedInputStream(process.getErrorStream());
      ShellPipe stderrPipe = new ShellPipe(processErrStream, stderrSink);
      stderrThread = new Thread(stderrPipe, "stderr");
      stderrThread.start();

      // wait for process to complete
      exitVal = process.waitFor();

      // wait for stdout thread to finish
      stdoutThread.join();

      // wait for stderr thread to finish
      stderrThread.join();

      // surface any exceptions thrown
      Exception stdoutException = stdoutPipe.getException();
      // Stdout is checked first, so if both pipes failed only the stdout exception is raised.
      if (stdoutException != null)
        throw stdoutException;

      Exception stderrException = stderrPipe.getException();
      if (stderrException != null)
        throw stderrException;

    }
    catch (Exception t)
    {
      // destroy process
      if (process != null)
        try
        {
          // Destroyed before the joins below so the pipe threads can reach end of stream and
          // finish.
          process.destroy();
        }
        catch (Exception x)
        {
          // ignore
        }

      // interrupt stdout thread
      if (stdoutThread != null)
        try
        {
          stdoutThread.interrupt();
          stdoutThread.join();
        }
        catch (Exception x)
        {
          // ignore
        }

      // interrupt stderr thread
      if (stderrThread != null)
        try
        {
          stderrThread.interrupt();
          stderrThread.join();
        }
        catch (Exception x)
        {
          // ignore
        }

      // Interruption is rethrown as is. Anything else, including start() or pipe I/O failures,
      // becomes unchecked. Either way the process has been destroyed.
      if (t instanceof InterruptedException)
        throw (InterruptedException)t;
      else
        throw new RuntimeException(t);
    }
    finally
    {
      // Only the child's streams are closed here. The caller's sinks are never closed by this
      // method.
      if (processInStream != null)
        try
        {
          processInStream.close();
        }
        catch (Exception x)
        {
          // ignore
        }

      if (processErrStream != null)
        try
        {
          processErrStream.close();
        }
        catch (Exception x)
        {
          // ignore
        }
    }

    // Reached only on success, because the catch block always throws.
    return exitVal;
  }

  /**
   * Spawns process with the given command line and redirects standard out/err.
   * <p>
   * This method will not return until the spawned process terminates.  If the output files do
   * not exist, they will be created. If the output files already exists, they will be truncated.
   * 
   * @param cmdArray
   *          The command line to execute
   * @param stdout
   *          The file to direct stdout output to (may be null if stdout should be thrown away)
   * @param stderr
   *          The file to direct stderr output to (may be null if stderr should be merged with stdout)
   * @param workingDir
   *          The working directory for the process
   *          
   * @throws InterruptedException
   * @throws IOException
   */
  public static int exec(String[] cmdArray, File stdout, File stderr, File workingDir) throws InterruptedException, IOException
  {
    OutputStream stdoutSink = null;
    OutputStream stderrSink = null;
    
    try
    {
      if (stdout != null)
      {
        // FileOutputStream truncates an existing file. If opening stderr fails, the finally block
        // still closes this stream.
        stdoutSink = new BufferedOutputStream(new FileOutputStream(stdout));
      }
  
      if (stderr != null)
      {
        stderrSink = new BufferedOutputStream(new FileOutputStream(stderr));
      }
  
      return exec(cmdArray, stdoutSink, stderrSink, workingDir);
    }
    finally
    {
      // The nested finally closes stderrSink even if closing stdoutSink throws. close() also
      // flushes what the buffers hold.
      try
      {
        if (stdoutSink != null)
        {
          stdoutSink.close();
        }
      }
      finally
      {
        if (stderrSink != null)
        {
          stderrSink.close();
        }
      }
    }
  }
}
