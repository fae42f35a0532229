/*
 * Command-line entry point whose only command is "checkpoint". It parses the remaining arguments
 * into a CheckpointAntTask through args4j, then runs that task inside a freshly initialized Ant
 * project. Parse and run failures are both reported on stderr and mapped to exit code 1; success
 * returns 0.
 */
package com.melvetia.dpbuddy.cli;

import com.melvetia.dpbuddy.checkpoint.CheckpointAntTask;

import java.util.Arrays;

import org.apache.tools.ant.Project;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

/**
 * Command-line start: {@code checkpoint} followed by the checkpoint task's options.
 */
public class DPBuddyMain {

  public static void main(String[] args) {
    // run itself never exits, so it can be called from code that needs the exit code.
    System.exit(run(args));
  }

  /**
   * Run one command line inside a new Ant project; returns the exit code.
   */
  public static int run(String[] args) {
    CheckpointAntTask task = new CheckpointAntTask();
    CmdLineParser parser = new CmdLineParser(task);
    try {
      if (args.length == 0 || !args[0].equals("checkpoint")) {
        // A missing or different command word goes through the same catch as a parse error, so the
        // usage text is printed.
        throw new CmdLineException(parser, "Unknown command, the command is 'checkpoint'", null);
      }
      // The command word is dropped so that only the task's options reach the parser.
      parser.parseArgument(Arrays.copyOfRange(args, 1, args.length));
    } catch (CmdLineException e) {
      System.err.println(e.getMessage());
      System.err.println("Usage: checkpoint [options]");
      parser.printUsage(System.err);
      return 1;
    }
    Project project = new Project();
    // The project is initialized before the task is attached, so the task runs against a ready Ant
    // project.
    project.init();
    task.setProject(project);
    task.setTaskName("checkpoint");
    try {
      task.execute();
      return 0;
    } catch (RuntimeException e) {
      System.err.println("Error: " + e.getMessage());
      return 1;
    }
  }
}
