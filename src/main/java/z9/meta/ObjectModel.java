/*
 * A public class with no fields, no methods and no declared constructors.
 */
package z9.meta;

public class ObjectModel {
}
