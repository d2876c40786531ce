/*
 * Lets the command line override the Safetrust driver settings. addOptions registers four options,
 * each taking one argument, and must run before parsing. applyCommandLine copies only the options
 * that are present into the daemon configuration's Safetrust settings.
 */
package z9.config;

import edu.umd.cs.findbugs.annotations.NonNull;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

import z9.obfuscation.Obfuscate;
import z9.platform.DriverSpecificCommandLineOptions;

@Obfuscate
public class SafetrustDriverConfigCommandLineOptions implements DriverSpecificCommandLineOptions {

	@Override
	public void addOptions(@NonNull Options options) {
		options.addOption("safetrust_numExecutorThreads", true, "Safetrust number of executor threads");
		// The help texts state the defaults but nothing here applies them. When an option is
		// absent, the configured value, possibly null, stays as it is.
		options.addOption("safetrust_apiUrl", true, "Safetrust server base URL (default https://access.safetrust.com)");
		options.addOption("safetrust_apiToken", true, "Safetrust API token (Admin + Add Organization roles)");
		options.addOption("safetrust_countryCode", true, "Telephone country code sent when creating a Safetrust person (default 1)");
	}

	@Override
	public void applyCommandLine(@NonNull CommandLine cmd, @NonNull Z9DaemonConfig config) {
		if (cmd.hasOption("safetrust_numExecutorThreads")) {
			// A non-numeric thread count makes Integer.parseInt throw, and the options after it
			// are then not applied.
			config.getSafetrustDriverConfig().setNumExecutorThreads(Integer.parseInt(cmd.getOptionValue("safetrust_numExecutorThreads")));
		}
		if (cmd.hasOption("safetrust_apiUrl")) {
			config.getSafetrustDriverConfig().setApiUrl(cmd.getOptionValue("safetrust_apiUrl"));
		}
		if (cmd.hasOption("safetrust_apiToken")) {
			config.getSafetrustDriverConfig().setApiToken(cmd.getOptionValue("safetrust_apiToken"));
		}
		if (cmd.hasOption("safetrust_countryCode")) {
			config.getSafetrustDriverConfig().setCountryCode(cmd.getOptionValue("safetrust_countryCode"));
		}
	}
}
