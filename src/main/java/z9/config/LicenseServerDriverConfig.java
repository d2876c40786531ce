/*
 * Holds the license-server driver's settings: the server address, the certificate path, the
 * reporting interval, the limits for warning and suspension after the server has been unreachable,
 * and three on/off switches. It is a cached entity, and its XML form carries each setting as an
 * attribute in a fixed property order. The fields are boxed, so any of them can be null when not
 * configured. The class exposes default values as constants but does not apply them itself, so
 * whatever reads a null field decides whether to fall back to a default.
 */
package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@XmlType(name = "LicenseServerDriverConfig", namespace = "z9security.com", propOrder = {
        "licenseServerUrl", "serverCertPath", "reportIntervalMinutes",
        "warnAfterUnreachableDays", "suspendAfterUnreachableDays",
        "enforceLicenseStatus", "reportLicenseState", "reportUsage"})
@NoObfuscate(reason = NoObfuscateReason.MULTIPLE)
public class LicenseServerDriverConfig extends DriverConfig {

    // Null until set, for example by the licsrv_url command-line option.
    private String licenseServerUrl;
    private String serverCertPath;
    // Interpreted in minutes; null means unset.
    private Integer reportIntervalMinutes;
    private Integer warnAfterUnreachableDays;
    private Integer suspendAfterUnreachableDays;
    // Null means not configured. The command-line help describes report-only behaviour as the
    // default when this is false.
    private Boolean enforceLicenseStatus;
    private Boolean reportLicenseState;
    private Boolean reportUsage;

    public static final String DEFAULT_LICENSE_SERVER_URL = "https://licensing-api-prod.example";
    // 1440 minutes is 24 hours, so the default is one report per day.
    public static final int DEFAULT_REPORT_INTERVAL_MINUTES = 1440;
    // Warn after 14 days without a successful report.
    public static final int DEFAULT_WARN_AFTER_UNREACHABLE_DAYS = 14;
    // Suspend after 60 days. This default is larger than the warning default, so a warning comes
    // before suspension.
    public static final int DEFAULT_SUSPEND_AFTER_UNREACHABLE_DAYS = 60;

    public LicenseServerDriverConfig() {
        super();
        // A new license-server configuration is marked to run from the start, before any other
        // setting is applied.
        this.setRun(true);
    }

    @XmlAttribute
    public String getLicenseServerUrl() {
        return licenseServerUrl;
    }

    public void setLicenseServerUrl(String licenseServerUrl) {
        this.licenseServerUrl = licenseServerUrl;
    }

    @XmlAttribute
    public String getServerCertPath() {
        return serverCertPath;
    }

    public void setServerCertPath(String serverCertPath) {
        this.serverCertPath = serverCertPath;
    }

    @XmlAttribute
    public Integer getReportIntervalMinutes() {
        return reportIntervalMinutes;
    }

    public void setReportIntervalMinutes(Integer reportIntervalMinutes) {
        this.reportIntervalMinutes = reportIntervalMinutes;
    }

    @XmlAttribute
    public Integer getWarnAfterUnreachableDays() {
        return warnAfterUnreachableDays;
    }

    public void setWarnAfterUnreachableDays(Integer warnAfterUnreachableDays) {
        this.warnAfterUnreachableDays = warnAfterUnreachableDays;
    }

    @XmlAttribute
    public Integer getSuspendAfterUnreachableDays() {
        return suspendAfterUnreachableDays;
    }

    public void setSuspendAfterUnreachableDays(Integer suspendAfterUnreachableDays) {
        this.suspendAfterUnreachableDays = suspendAfterUnreachableDays;
    }

    @XmlAttribute
    public Boolean getEnforceLicenseStatus() {
        return enforceLicenseStatus;
    }

    public void setEnforceLicenseStatus(Boolean enforceLicenseStatus) {
        this.enforceLicenseStatus = enforceLicenseStatus;
    }

    @XmlAttribute
    public Boolean getReportLicenseState() {
        return reportLicenseState;
    }

    public void setReportLicenseState(Boolean reportLicenseState) {
        this.reportLicenseState = reportLicenseState;
    }

    @XmlAttribute
    public Boolean getReportUsage() {
        return reportUsage;
    }

    public void setReportUsage(Boolean reportUsage) {
        this.reportUsage = reportUsage;
    }
}
