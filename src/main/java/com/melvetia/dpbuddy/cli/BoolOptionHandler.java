/*
 * Lets an args4j boolean option appear either alone or followed by an explicit true or false. It
 * peeks at the next token and consumes it only when that token is such a literal.
 */
package com.melvetia.dpbuddy.cli;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.OptionHandler;
import org.kohsuke.args4j.spi.Parameters;
import org.kohsuke.args4j.spi.Setter;

/**
 * Boolean option: the bare option means true; an explicit true or false that follows is taken too.
 */
public class BoolOptionHandler extends OptionHandler<Boolean> {

  public BoolOptionHandler(CmdLineParser parser, OptionDef option, Setter<? super Boolean> setter) {
    super(parser, option, setter);
  }

  @Override
  public int parseArguments(Parameters params) throws CmdLineException {
    // size() is 0 when the option is the last token on the command line.
    String value = params.size() > 0 ? params.getParameter(0) : null;
    if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
      setter.addValue(Boolean.valueOf(value));
      // Returning 1 tells the parser the value token was consumed. For example, "-saveConfig
      // false" sets false.
      return 1;
    }
    setter.addValue(Boolean.TRUE);
    // Nothing is consumed, so in "-saveConfig -dpUrl x" the option is true and -dpUrl is parsed as
    // its own option.
    return 0;
  }

  @Override
  public String getDefaultMetaVariable() {
    return "[true|false]";
  }
}
