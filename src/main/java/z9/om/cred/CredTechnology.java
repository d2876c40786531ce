package z9.om.cred;

/** The technology a credential is carried on. */
public enum CredTechnology {
	BLE_Z9_LOCK,
	ANY2ANY_LOOP,
	AUTEC_XMP,
	ACCESSGRID,
	SAFETRUST
}
