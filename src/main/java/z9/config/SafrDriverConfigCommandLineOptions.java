/*
 * Lets the command line override the SAFR driver settings. addOptions registers nine options, each
 * taking one argument, and must be called on the Options used for parsing. applyCommandLine writes
 * only the options that are present into the daemon configuration's SAFR settings and leaves the
 * other values unchanged. Numeric and boolean values are parsed as they are applied.
 */
package z9.config;

import edu.umd.cs.findbugs.annotations.NonNull;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

import z9.obfuscation.Obfuscate;
import z9.platform.DriverSpecificCommandLineOptions;

@Obfuscate
public class SafrDriverConfigCommandLineOptions implements DriverSpecificCommandLineOptions {

	@Override
	public void addOptions(@NonNull Options options) {
		options.addOption("safr_numExecutorThreads", true, "SAFR number of executor threads");
		options.addOption("safr_coviUrl", true, "SAFR Computer Vision API base URL (people/person)");
		options.addOption("safr_cvosUrl", true, "SAFR Object Server API base URL (face images)");
		options.addOption("safr_eventsUrl", true, "SAFR Event Server API base URL (recognition events)");
		options.addOption("safr_userId", true, "SAFR API user id");
		// The password is given as a plain command-line argument and stored unchanged in the
		// configuration.
		options.addOption("safr_password", true, "SAFR API password");
		options.addOption("safr_directory", true, "SAFR data partition / directory (default main)");
		options.addOption("safr_syncIdPhotoDirectly", true, "Enroll the CredHolder ID photo directly when no face biometric exists (default false)");
		options.addOption("safr_importFacesFromSafr", true, "Pull back faces SAFR enrolled for people Z9 already pushed (default false)");
	}

	@Override
	public void applyCommandLine(@NonNull CommandLine cmd, @NonNull Z9DaemonConfig config) {
		if (cmd.hasOption("safr_numExecutorThreads")) {
			// Integer.parseInt throws NumberFormatException on a value like "four", and the
			// options after it are then not applied.
			config.getSafrDriverConfig().setNumExecutorThreads(Integer.parseInt(cmd.getOptionValue("safr_numExecutorThreads")));
		}
		if (cmd.hasOption("safr_coviUrl")) {
			config.getSafrDriverConfig().setCoviUrl(cmd.getOptionValue("safr_coviUrl"));
		}
		if (cmd.hasOption("safr_cvosUrl")) {
			config.getSafrDriverConfig().setCvosUrl(cmd.getOptionValue("safr_cvosUrl"));
		}
		if (cmd.hasOption("safr_eventsUrl")) {
			config.getSafrDriverConfig().setEventsUrl(cmd.getOptionValue("safr_eventsUrl"));
		}
		if (cmd.hasOption("safr_userId")) {
			config.getSafrDriverConfig().setUserId(cmd.getOptionValue("safr_userId"));
		}
		if (cmd.hasOption("safr_password")) {
			config.getSafrDriverConfig().setPassword(cmd.getOptionValue("safr_password"));
		}
		if (cmd.hasOption("safr_directory")) {
			config.getSafrDriverConfig().setDirectory(cmd.getOptionValue("safr_directory"));
		}
		if (cmd.hasOption("safr_syncIdPhotoDirectly")) {
			// Boolean.parseBoolean gives true only for "true", in any letter case. A value like
			// "yes" silently sets false.
			config.getSafrDriverConfig().setSyncIdPhotoDirectly(Boolean.parseBoolean(cmd.getOptionValue("safr_syncIdPhotoDirectly")));
		}
		if (cmd.hasOption("safr_importFacesFromSafr")) {
			config.getSafrDriverConfig().setImportFacesFromSafr(Boolean.parseBoolean(cmd.getOptionValue("safr_importFacesFromSafr")));
		}
	}
}
