/*
 * An ImportExportFormatMgr whose constructor takes a formatter, language, object model and account
 * but keeps none of them.
 */
package z9.report;

import z9.meta.ObjectModel;
import z9.om.evt.EvtAccountRef;
import z9.presentation.StringFormatter;

public class DefaultImportExportFormatMgr implements ImportExportFormatMgr {

	public DefaultImportExportFormatMgr(StringFormatter stringFormatter, String language, ObjectModel objectModel, EvtAccountRef evtAccountRef) {
	}
}
