package z9.om;

/**
 * Names of mapped properties, for queries (e.g. Criteria restrictions) that name them.
 */
public final class ObjPropertyAuto {

	private ObjPropertyAuto() {
	}

	/** Properties of {@link z9.om.dev.Dev}. */
	public enum Dev {
		devType, devSubType, devPlatform, devUse;

		public final String propertyName = name();
	}
}
