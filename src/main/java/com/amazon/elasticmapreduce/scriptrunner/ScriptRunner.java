/*
 * Resolves a script URI to a local executable file and runs it with the remaining command-line
 * arguments. fetchFile uses a local path as it stands, or copies a remote one through the Hadoop
 * FileSystem into the given directory and makes it executable. main puts the local absolute path
 * in place of the first argument, runs the command through ProcessRunner, and exits with its exit
 * code.
 */
package com.amazon.elasticmapreduce.scriptrunner;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;

public class ScriptRunner
{
  public static File fetchFile(String script, File directory) throws InterruptedException
  {
    Configuration configuration = new Configuration();
    
    URI scriptUri = null;
    try
    {
      scriptUri = new URI(script);
    }
    catch (URISyntaxException e)
    {
      throw new RuntimeException(e);
    }
    
    // A URI without a scheme, such as "/tmp/run.sh", counts as local, so nothing is copied and
    // permissions are left unchanged.
    if(scriptUri.getScheme() == null || "file".equalsIgnoreCase(scriptUri.getScheme()))
    {
      File res = new File(scriptUri.getPath());
      if(!res.exists())
      {
        throw new RuntimeException("Local file does not exist.");
      }
      return res;
    }
    
    File dest = null;
    try
    {
      System.out.println("Downloading '" + scriptUri + "' to '" + directory.getAbsolutePath() + "'");
      FileSystem srcFs = FileSystem.get(scriptUri, configuration);
      Path src = new Path(scriptUri.getPath());
      dest = new File(directory, src.getName());
      // false keeps the source file in place after copying.
      FileUtil.copy(srcFs, src, dest, false, configuration);
      // Mode 755 lets ProcessRunner run the downloaded file directly as the command.
      FileUtil.chmod(dest.getAbsolutePath(), "755");
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
    return dest;
  }
  
  public static void main(String []args) throws Exception 
  {
    if(args.length < 1)
    {
        System.err.println("Usage: ScriptRunner script-uri [args]");
        // Exiting here keeps fetchFile from reading a missing args[0].
        System.exit(-1);
    }
    
    // Fetch the file, downloading it if it is not local.
    File file = fetchFile(args[0], new File("."));
    
    // Use the local path as the command to run.
    args[0] = file.getAbsolutePath();

    // Exec it in this directory, piping its output to our stdout/stderr.
    int ret = ProcessRunner.exec (args, System.out, System.err, new File("."));
    
    // Report the exit code.
    System.err.println("Command exiting with ret '" + ret + "'");

    // Done.
    System.exit(ret);
  }
}
