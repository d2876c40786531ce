package z9.obfuscation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Build marker: the class may be obfuscated. Nothing reads it at run time.
 */
@Retention(RetentionPolicy.CLASS)
public @interface Obfuscate {
}
