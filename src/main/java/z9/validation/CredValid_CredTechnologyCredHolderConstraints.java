package z9.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * On a credential: its technology's demands on the credential holder are met (see the validator).
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CredValid_CredTechnologyCredHolderConstraints_Validator.class)
public @interface CredValid_CredTechnologyCredHolderConstraints {

    String message() default "{z9.validation.CredValid_CredTechnologyCredHolderConstraints.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
