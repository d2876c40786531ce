/*
 * A type with no methods, implemented by DefaultImportExportFormatMgr.
 */
package z9.report;

public interface ImportExportFormatMgr {
}
