/*
 * Lets the command line override the license-server driver settings. addOptions registers eight
 * options, each taking one argument, and it must be called on the Options used to parse the
 * command line, or the parsed CommandLine will not recognize them. applyCommandLine then copies
 * only the options that are present into the daemon configuration's license-server settings.
 * Options that are absent leave the existing values as they are.
 */
package z9.config;

import edu.umd.cs.findbugs.annotations.NonNull;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

import z9.platform.DriverSpecificCommandLineOptions;

public class LicenseServerDriverConfigCommandLineOptions implements DriverSpecificCommandLineOptions {

	@Override
	public void addOptions(@NonNull Options options) {
		options.addOption("licsrv_url", true, "LicenseServer: license server base URL");
		options.addOption("licsrv_serverCertPath", true, "LicenseServer: path to the license server's X.509 certificate (PEM)");
		options.addOption("licsrv_reportIntervalMinutes", true, "LicenseServer: how often to report, in minutes");
		options.addOption("licsrv_warnAfterUnreachableDays", true, "LicenseServer: days without a successful report before warning");
		options.addOption("licsrv_suspendAfterUnreachableDays", true, "LicenseServer: days without a successful report before suspension");
		options.addOption("licsrv_enforceLicenseStatus", true, "LicenseServer: whether SUSPENDED directives actually suspend the system (default false: report-only)");
		options.addOption("licsrv_reportLicenseState", true, "LicenseServer: whether to report license state (each license file read, active, superseded or rejected) to the license server at startup");
		options.addOption("licsrv_reportUsage", true, "LicenseServer: whether to report billable quantities periodically (default true)");
	}

	@Override
	public void applyCommandLine(@NonNull CommandLine cmd, @NonNull Z9DaemonConfig config) {
		// The option keys do not always match the property names: licsrv_url sets
		// licenseServerUrl.
		if (cmd.hasOption("licsrv_url")) {
			config.getLicenseServerDriverConfig().setLicenseServerUrl(cmd.getOptionValue("licsrv_url"));
		}
		if (cmd.hasOption("licsrv_serverCertPath")) {
			config.getLicenseServerDriverConfig().setServerCertPath(cmd.getOptionValue("licsrv_serverCertPath"));
		}
		if (cmd.hasOption("licsrv_reportIntervalMinutes")) {
			// Integer.parseInt throws NumberFormatException on a value like "1d" or an empty
			// value, and this stops the rest of the options from being applied. A value of "60"
			// sets the interval to 60 minutes.
			config.getLicenseServerDriverConfig().setReportIntervalMinutes(Integer.parseInt(cmd.getOptionValue("licsrv_reportIntervalMinutes")));
		}
		if (cmd.hasOption("licsrv_warnAfterUnreachableDays")) {
			config.getLicenseServerDriverConfig().setWarnAfterUnreachableDays(Integer.parseInt(cmd.getOptionValue("licsrv_warnAfterUnreachableDays")));
		}
		if (cmd.hasOption("licsrv_suspendAfterUnreachableDays")) {
			config.getLicenseServerDriverConfig().setSuspendAfterUnreachableDays(Integer.parseInt(cmd.getOptionValue("licsrv_suspendAfterUnreachableDays")));
		}
		if (cmd.hasOption("licsrv_enforceLicenseStatus")) {
			// Boolean.parseBoolean returns true only for "true", in any letter case. Values such
			// as "yes" or "1" yield false, not an error.
			config.getLicenseServerDriverConfig().setEnforceLicenseStatus(Boolean.parseBoolean(cmd.getOptionValue("licsrv_enforceLicenseStatus")));
		}
		if (cmd.hasOption("licsrv_reportLicenseState")) {
			config.getLicenseServerDriverConfig().setReportLicenseState(Boolean.parseBoolean(cmd.getOptionValue("licsrv_reportLicenseState")));
		}
		if (cmd.hasOption("licsrv_reportUsage")) {
			config.getLicenseServerDriverConfig().setReportUsage(Boolean.parseBoolean(cmd.getOptionValue("licsrv_reportUsage")));
		}
	}
}
