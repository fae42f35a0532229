package com.melvetia.util;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

/**
 * Ant helpers.
 */
public class AntUtils {

  /**
   * A file set over the directory with Ant include and exclude pattern lists; null includes every file.
   */
  public static FileSet createFileSet(File dir, String includes, String excludes) {
    FileSet fileSet = new FileSet();
    fileSet.setProject(new Project());
    fileSet.setDir(dir);
    fileSet.setIncludes(includes);
    fileSet.setExcludes(excludes);
    return fileSet;
  }
}
