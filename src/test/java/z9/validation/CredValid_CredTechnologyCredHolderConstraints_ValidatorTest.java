/*
 * Checks the validation rules that tie a credential's technology to its holder by saving
 * credentials in a fresh database and returning the refusal message. The technology is reached
 * through the credential's template and its card-pin template, and a credential without a template
 * has none. Every save runs in its own transaction that is always rolled back. Because of that,
 * tests share one session factory without seeing each other's rows.
 */
package z9.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.validation.ConstraintViolationException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import z9.db.LocalPostgres;
import z9.om.cred.CardPinTemplate;
import z9.om.cred.Cred;
import z9.om.cred.CredTechnology;
import z9.om.cred.CredTemplate;
import z9.om.credholder.CredHolder;
import z9.om.credholder.CredHolderEmail;
import z9.om.credholder.CredHolderEmailType;
import z9.om.credholder.CredHolderPhone;
import z9.om.credholder.CredHolderPhoneType;

class CredValid_CredTechnologyCredHolderConstraints_ValidatorTest {

    /**
     * Created once before all tests and closed after all of them.
     */
    private static SessionFactory sf;

    @BeforeAll
    static void createDatabase() throws Exception {
        sf = LocalPostgres.freshSessionFactory("z9test_credvalid");
    }

    @AfterAll
    static void close() {
        sf.close();
    }

    /** Saves a credential of that technology (none: no template) and holder; null when saved, else the message refusing it. */
    private static String save(CredTechnology technology, CredHolder holder) {
        // The template is saved before the credential, and the holder before it is attached. Only
        // the first violation the exception's set yields is returned, so a test relies on its case
        // producing just one message.
        try (Session s = sf.openSession()) {
            Transaction tx = s.beginTransaction();
            try {
                Cred cred = new Cred();
                if (technology != null) {
                    cred.setCredTemplate(new CredTemplate());
                    cred.getCredTemplate().setCardPinTemplate(new CardPinTemplate());
                    cred.getCredTemplate().getCardPinTemplate().setCredTechnology(technology);
                    s.save(cred.getCredTemplate());
                }
                if (holder != null) {
                    s.save(holder);
                }
                cred.setCredHolder(holder);
                s.save(cred);
                return null;
            } catch (ConstraintViolationException e) {
                return e.getConstraintViolations().iterator().next().getMessage();
            } finally {
                // Rolls back on success and on refusal alike, so the same holder object can be
                // saved again by a later call.
                tx.rollback();
            }
        }
    }

    @Test
    void safetrustNeedsMobilePhoneOrHomeEmail() {
        CredHolder holder = new CredHolder();
        holder.getPhones().add(new CredHolderPhone(CredHolderPhoneType.WORK, "555-0100"));
        // A WORK phone and a WORK email are not enough for SAFETRUST.
        holder.getEmails().add(new CredHolderEmail(CredHolderEmailType.WORK, "a@example.com"));
        assertEquals("A SAFETRUST credential needs a holder with a mobile phone number or a home email address", save(CredTechnology.SAFETRUST, holder));

        // Adding a MOBILE phone to the same holder satisfies the rule, and the credential saves.
        holder.getPhones().add(new CredHolderPhone(CredHolderPhoneType.MOBILE, "555-0101"));
        assertNull(save(CredTechnology.SAFETRUST, holder));
    }

    @Test
    void autecXmpNeedsIdNum() {
        assertEquals("An AUTEC_XMP credential needs a holder with an ID number", save(CredTechnology.AUTEC_XMP, new CredHolder()));
    }

    @Test
    void holderRequired() {
        // A technology that requires a holder is refused when the holder is null.
        assertEquals("A credential of this technology needs a credential holder", save(CredTechnology.BLE_Z9_LOCK, null));
    }

    @Test
    void withoutTemplatePasses() {
        // With no template there is no technology, so even a credential without a holder passes.
        assertNull(save(null, null));
    }
}
