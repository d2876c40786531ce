/*
 * Bean Validation check on a Cred that ties its credential technology to what its cred holder must
 * supply. The technology is found by walking cred template, then card/pin template, then
 * technology; a Cred with no technology passes. With no holder, a Cred fails only if its
 * technology is in the shared required set. With a holder, ANY2ANY_LOOP, ACCESSGRID and SAFETRUST
 * need a mobile phone or a home email, and AUTEC_XMP needs a non-blank idNum. The required set is
 * filled by initialize, so that must run before isValid gives holder-less failures; a system
 * property can switch the whole check off.
 */
package z9.validation;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.HashSet;
import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.cred.CardPinTemplate;
import z9.om.cred.Cred;
import z9.om.cred.CredTechnology;
import z9.om.cred.CredTemplate;
import z9.om.credholder.CredHolder;
import z9.om.credholder.CredHolderEmail;
import z9.om.credholder.CredHolderEmailType;
import z9.om.credholder.CredHolderPhone;
import z9.om.credholder.CredHolderPhoneType;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.xml.CredRef;
import z9.xml.CredTemplateRef;

@NoObfuscate(reason=NoObfuscateReason.EXTERNAL)
public class CredValid_CredTechnologyCredHolderConstraints_Validator implements ConstraintValidator<CredValid_CredTechnologyCredHolderConstraints, Cred> {

    private static final Logger logger = LogManager.getLogger(CredValid_CredTechnologyCredHolderConstraints_Validator.class);

    /**
     * Read once when the class loads, so setting the property later has no effect; only the exact
     * string "true" disables the check, and then every Cred passes.
     */
    private static final boolean DISABLE = NullSafe.equals(System.getProperty("CredValid_CredTechnologyCredHolderConstraints_Validator.DISABLE"), "true");

    /**
     * Static and shared by every validator instance. It stays empty until the first initialize
     * call, so before that no technology is treated as needing a holder.
     */
    public static final Set<CredTechnology> CRED_TECHNOLOGY_REQUIRES_CRED_HOLDER = new HashSet<CredTechnology>();

    /**
     * Static flag, so the set is filled once per class load no matter how many validator instances
     * the framework creates.
     */
    static boolean initialized = false;

    /**
     * Adds the five technologies that cannot exist without a holder to the given set. The caller
     * supplies the set, so the same list can fill a set other than the shared one.
     */
    public static void intialize_CRED_TECHNOLOGY_REQUIRES_CRED_HOLDER(@NonNull Set<CredTechnology> set) {
    	set.add(CredTechnology.BLE_Z9_LOCK);
        set.add(CredTechnology.ANY2ANY_LOOP);
        set.add(CredTechnology.AUTEC_XMP);
        set.add(CredTechnology.ACCESSGRID);
        set.add(CredTechnology.SAFETRUST);
    }

    @Override
    public void initialize(CredValid_CredTechnologyCredHolderConstraints constraintAnnotation) {
        // Later initialize calls skip this block, which keeps the shared set from being rebuilt;
        // adding to a HashSet again would change nothing anyway.
        if (!initialized) {
            intialize_CRED_TECHNOLOGY_REQUIRES_CRED_HOLDER(CRED_TECHNOLOGY_REQUIRES_CRED_HOLDER);
            initialized = true;
            if (logger.isTraceEnabled()) logger.trace("initialize: CRED_TECHNOLOGY_REQUIRES_CRED_HOLDER size: " + CRED_TECHNOLOGY_REQUIRES_CRED_HOLDER.size());
        }
    }

    @Override
    public boolean isValid(Cred value, ConstraintValidatorContext constraintValidatorContext) {

        if (DISABLE) {
            if (logger.isTraceEnabled()) logger.trace(Logging.logPrefix(value) + "isValid(" + Logging.toRefString(value) + "): " + Boolean.TRUE + ": DISABLE");
            return true;
        }

        if (logger.isTraceEnabled()) logger.trace(Logging.logPrefix(value) + "isValid(" + Logging.toRefString(value) + "): validating in-memory: " + new CredRef(value));


        // Null means some link in the template chain is missing; such a Cred is outside this rule
        // and passes.
        CredTechnology credTechnology = getCredTechnology(value);
        if (credTechnology == null) {
            if (logger.isTraceEnabled()) logger.trace(Logging.logPrefix(value) + "isValid(" + Logging.toRefString(value) + "): " + new CredRef(value) + " has no CredTechnology");
            return true;
        }

        CredHolder credHolder = value.getCredHolder();
        if (credHolder == null) {
            // Only the listed technologies fail here. No custom message is built, so the
            // constraint's default message is reported.
            if (CRED_TECHNOLOGY_REQUIRES_CRED_HOLDER.contains(credTechnology)) {
                logger.info(Logging.logPrefix(value) + "isValid(" + Logging.toRefString(value) + "): " + Boolean.TRUE + ": " + new CredRef(value) + " has credTechnology=" + credTechnology + ", but no credHolder");
                return false;
            }
            if (logger.isTraceEnabled()) logger.trace(Logging.logPrefix(value) + "isValid(" + Logging.toRefString(value) + "): " + Boolean.TRUE + ": " + new CredRef(value) + " has no credHolder");
            return true;
        }

        // Each case checks only the holder fields its technology needs. For example, a SAFETRUST
        // Cred whose holder has no MOBILE phone and no HOME email gets null from both getters and
        // fails with the SAFETRUST message.
        switch(credTechnology) {
            case ANY2ANY_LOOP:
                if (getPhoneNumber(value) == null && getEmailAddress(value) == null) {
                    logger.info(Logging.logPrefix(value) + "isValid(" + Logging.toRefString(value) + "): " + Boolean.FALSE + ": " + new CredRef(value) + " has credTechnology=" + credTechnology + ", but no phone number or email address");
                    // The null check lets code call isValid directly without a context and still
                    // get the boolean. The default violation is disabled so only the
                    // technology-specific message key is reported, resolved by the framework's
                    // message interpolation.
                    if (constraintValidatorContext != null) {
                        constraintValidatorContext.disableDefaultConstraintViolation();
                        constraintValidatorContext.buildConstraintViolationWithTemplate("{z9.validation.CredValid_CredTechnologyCredHolderConstraints.required.emailOrPhone.ANY2ANY_LOOP.message}").addConstraintViolation();
                    }
                    return false;
                }
                break;
            case AUTEC_XMP:
                // A null, empty or whitespace-only idNum all count as missing.
                if (NullSafe.isNullOrBlank(credHolder.getIdNum())) {
                    logger.info(Logging.logPrefix(value) + "isValid(" + Logging.toRefString(value) + "): " + Boolean.FALSE + ": " + new CredRef(value) + " has credTechnology=" + credTechnology + ", but no idNum");
                    if (constraintValidatorContext != null) {
                        constraintValidatorContext.disableDefaultConstraintViolation();
                        constraintValidatorContext.buildConstraintViolationWithTemplate("{z9.validation.CredValid_CredTechnologyCredHolderConstraints.required.idNum.AUTEC_XMP.message}").addConstraintViolation();
                    }
                    return false;
                }
                break;
            case ACCESSGRID:
                if (getPhoneNumber(value) == null && getEmailAddress(value) == null) {
                    logger.info(Logging.logPrefix(value) + "isValid(" + Logging.toRefString(value) + "): " + Boolean.FALSE + ": " + new CredRef(value) + " has credTechnology=" + credTechnology + ", but no phone number or email address");
                    if (constraintValidatorContext != null) {
                        constraintValidatorContext.disableDefaultConstraintViolation();
                        constraintValidatorContext.buildConstraintViolationWithTemplate("{z9.validation.CredValid_CredTechnologyCredHolderConstraints.required.emailOrPhone.ACCESSGRID.message}").addConstraintViolation();
                    }
                    return false;
                }
                break;
            case SAFETRUST:
                if (getPhoneNumber(value) == null && getEmailAddress(value) == null) {
                    logger.info(Logging.logPrefix(value) + "isValid(" + Logging.toRefString(value) + "): " + Boolean.FALSE + ": " + new CredRef(value) + " has credTechnology=" + credTechnology + ", but no phone number or email address");
                    if (constraintValidatorContext != null) {
                        constraintValidatorContext.disableDefaultConstraintViolation();
                        constraintValidatorContext.buildConstraintViolationWithTemplate("{z9.validation.CredValid_CredTechnologyCredHolderConstraints.required.emailOrPhone.SAFETRUST.message}").addConstraintViolation();
                    }
                    return false;
                }
                break;
            // Any other technology has no holder-field rule once a holder exists, so it passes.
            default:
                break;
        }
        return true;
    }

    /**
     * Returns null at the first missing link: no template, no card/pin template, or no technology.
     * The Cred itself must not be null.
     */
    @CheckForNull
    public static CredTechnology getCredTechnology(@NonNull Cred cred) {

        CredTemplate credTemplate = cred.getCredTemplate();
        if (credTemplate == null) {
            if (logger.isTraceEnabled()) logger.trace(Logging.logPrefix(cred) + "getCredTechnology(" + Logging.toRefString(cred) + "): " + new CredRef(cred) + " has no credTemplate");
            return null;
        }

        CardPinTemplate cardPinTemplate = credTemplate.getCardPinTemplate();
        if (cardPinTemplate == null) {
            if (logger.isTraceEnabled()) logger.trace(Logging.logPrefix(cred) + "getCredTechnology(" + Logging.toRefString(cred) + "): " + new CredRef(cred) + " has " + new CredTemplateRef(credTemplate) + "which has no cardPinTemplate");
            return null;
        }

        CredTechnology credTechnology = cardPinTemplate.getCredTechnology();
        if (credTechnology == null) {
            if (logger.isTraceEnabled()) logger.trace(Logging.logPrefix(cred) + "getCredTechnology(" + Logging.toRefString(cred) + "): " + new CredRef(cred) + " has " + new CredTemplateRef(credTemplate) + "which has CardPinTemplate with no credTechnology");
            return null;
        }

        if (logger.isTraceEnabled()) logger.trace(Logging.logPrefix(cred) + "getCredTechnology(" + Logging.toRefString(cred) + "): " + new CredRef(cred) + " has CredTechnology: " + credTechnology);
        return credTechnology;
    }

    /**
     * Scans every phone and keeps the number of the last MOBILE entry, so with two mobile entries,
     * first set and second blank, the result is null. A blank result becomes null. The phones
     * collection is iterated directly, so it must not be null.
     */
    public static String getPhoneNumber(Cred cred) {
        CredHolder credHolder = cred.getCredHolder();
        if (credHolder == null) {
            return null;
        }

        String phoneNumber = null;
        for (CredHolderPhone phone : credHolder.getPhones()) {
            if (phone.getType() == CredHolderPhoneType.MOBILE) {
                phoneNumber = phone.getPhoneNumber();
            }
        }
        if (NullSafe.isNullOrBlank(phoneNumber)) {
            return null;
        }

        return phoneNumber;
    }

    /**
     * Same rule as getPhoneNumber applied to emails of type HOME: the last HOME entry wins, a
     * blank result becomes null, and the emails collection must not be null.
     */
    public static String getEmailAddress(Cred cred) {
        CredHolder credHolder = cred.getCredHolder();
        if (credHolder == null) {
            return null;
        }

        String emailAddress = null;
        for (CredHolderEmail email : credHolder.getEmails()) {
            if (email.getType() == CredHolderEmailType.HOME) {
                emailAddress = email.getEmailAddress();
            }
        }
        if (NullSafe.isNullOrBlank(emailAddress)) {
            return null;
        }

        return emailAddress;
    }
}
