package z9.platform;

import edu.umd.cs.findbugs.annotations.NonNull;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

import z9.config.Z9DaemonConfig;

/**
 * The command-line options of one driver: the daemon adds them to its own and applies them to its
 * configuration.
 */
public interface DriverSpecificCommandLineOptions {

	void addOptions(@NonNull Options options);

	void applyCommandLine(@NonNull CommandLine cmd, @NonNull Z9DaemonConfig config);
}
