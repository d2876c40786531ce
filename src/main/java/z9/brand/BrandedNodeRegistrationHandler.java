/*
 * Declares no members; it is the node registration handler type that the branded hooks return.
 */
package z9.brand;

import z9.obfuscation.Obfuscate;

@Obfuscate
public interface BrandedNodeRegistrationHandler {
}
