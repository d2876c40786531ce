package z9.obfuscation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Build marker: the class keeps its names, for the given reason. Nothing reads it at run time.
 */
@Retention(RetentionPolicy.CLASS)
public @interface NoObfuscate {
	NoObfuscateReason reason();
}
