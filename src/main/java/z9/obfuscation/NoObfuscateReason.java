package z9.obfuscation;

public enum NoObfuscateReason {
	REFLECTION,
	MULTIPLE,
	EXTERNAL,
	ENTRYPOINT
}
