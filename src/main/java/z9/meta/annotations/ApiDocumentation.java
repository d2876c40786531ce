package z9.meta.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Text describing a type for the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiDocumentation {
	String value();
}
