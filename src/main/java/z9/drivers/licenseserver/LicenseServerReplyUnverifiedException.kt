package z9.drivers.licenseserver

import java.io.IOException

/** The license server answered, but not with a reply whose signature verifies. */
class LicenseServerReplyUnverifiedException(message: String) : IOException(message)
