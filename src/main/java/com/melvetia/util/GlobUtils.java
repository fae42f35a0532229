package com.melvetia.util;

import java.util.Collection;

import org.apache.commons.io.FilenameUtils;

/**
 * Matching of names against glob patterns with '*' and '?'.
 */
public class GlobUtils {

  /**
   * True when the name matches at least one of the glob patterns.
   */
  public static boolean matchesOneOfPatterns(String name, Collection<String> globs) {
    return globs.stream().anyMatch(glob -> FilenameUtils.wildcardMatch(name, glob));
  }
}
